/*
 * Describes a designer plugin by its type, label and tooltip, and also serves as an SGX graph
 * node. DesignerType maps each constant to a lowercase name through toString, and parse reverses
 * that mapping while ignoring case.
 */
package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.sgx.SGXGraphNode;

public interface DesignerSignature extends
		PluginSignature<DesignerFactory<?>>, SGXGraphNode<DesignerSignature> {
	
	DesignerType getDesignerType();
	String getLabel();
	String getTooltiptext();
	
	public enum DesignerType {
		LEVEL_DESIGNER {
			@Override public String toString() {
				return "level-designer";
			}
		},
		NODE_DESIGNER {
			@Override public String toString() {
				return "node-designer";
			}
		},
		EDGE_DESIGNER {
			@Override public String toString() {
				return "edge-designer";
			}
		};
		
		/**
		 * Example: "Node-Designer" yields NODE_DESIGNER. Any other string throws
		 * IllegalArgumentException, and a null string throws NullPointerException from
		 * equalsIgnoreCase.
		 */
		public static DesignerType parse(String str) {
			if(str.equalsIgnoreCase("level-designer")) return LEVEL_DESIGNER;
			if(str.equalsIgnoreCase("node-designer")) return NODE_DESIGNER;
			if(str.equalsIgnoreCase("edge-designer")) return EDGE_DESIGNER;
			throw new IllegalArgumentException("Not a familiar type");
		}
	}

}
