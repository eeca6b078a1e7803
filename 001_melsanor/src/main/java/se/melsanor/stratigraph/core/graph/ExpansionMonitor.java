/*
 * Holds progress counts of a graph expansion (edges, levels, nodes, queue) and a static halt flag
 * shared by all instances. Package code sets the counts and polls shouldHalt, and clone snapshots
 * the counts.
 */
package se.melsanor.stratigraph.core.graph;

public final class ExpansionMonitor implements Cloneable {

	private static boolean halt = false;
	
	private int edges = 0;
	private int levels = 0;
	private int nodes = 0;
	private int queue = 0;
	
	public ExpansionMonitor() {
		// Creating a monitor clears any pending halt for every instance, while clone leaves the
		// flag as it is.
		halt = false;
	}
	
	private ExpansionMonitor(int edges, int levels, int nodes, int queue) {
		this.edges = edges;
		this.levels = levels;
		this.nodes = nodes;
		this.queue = queue;
	}
	
	public ExpansionMonitor clone() {
		return new ExpansionMonitor(edges, levels, nodes, queue);
	}
	
	public final int getEdges() {
		return edges;
	}

	public final int getLevels() {
		return levels;
	}

	public final int getNodes() {
		return nodes;
	}
	
	public final int getQueue() {
		return queue;
	}
	
	public final synchronized void halt() {
		// The class lock guards the static flag, which the instance lock alone would not cover
		// across instances.
		synchronized (ExpansionMonitor.class) {
			halt = true;
		}
	}
	
	final void setEdges(int edges) {
		this.edges = edges;
	}

	final void setLevels(int levels) {
		this.levels = levels;
	}

	final void setNodes(int nodes) {
		this.nodes = nodes;
	}
	
	final void setQueue(int queue) {
		this.queue = queue;
	}

	final synchronized boolean shouldHalt() {
		synchronized (ExpansionMonitor.class) {
			return halt;
		}
	}
}
