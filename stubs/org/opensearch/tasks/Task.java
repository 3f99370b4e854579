// Host stand-in, empty.
package org.opensearch.tasks;

public class Task {}
