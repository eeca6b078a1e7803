package se.melsanor.stratigraph.core.graph.cf;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.PluginManager;
import se.melsanor.stratigraph.core.PreferenceManager;
import se.melsanor.stratigraph.core.conf.EnumOption;
import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.datatype.VisualState;
import se.melsanor.stratigraph.core.plugin.DesignerSignature;
import se.melsanor.stratigraph.core.plugin.EdgeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.LevelDesignerFactory;
import se.melsanor.stratigraph.core.plugin.NodeDesignerFactory;
import se.melsanor.stratigraph.core.plugin.PluginException;
import se.melsanor.stratigraph.core.plugin.Setup;
import se.melsanor.stratigraph.core.plugin.SetupSignature;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.Expander;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.structure.StructurePair;
import se.melsanor.stratigraph.core.util.Charset;

/**
 * Implementation of the structure node graph.
 */
public final class CFGraph implements SGXGraphNode<CFGraph> {
    /** Signature of the setup used to make the graph. */
    private SetupSignature setupSignature;

    /** Factory that makes node artifacts. */
    private NodeDesignerFactory nodeDesignerFactory;

    /** Factory that makes edge artifacts. */
    private EdgeDesignerFactory edgeDesignerFactory;

    /** Factory that makes level artifacts. */
    private LevelDesignerFactory levelDesignerFactory;

    /** Expander used to make all nodes. */
    private Expander<?> expander;

    /** Problem size of the expander. */
    private MatrixSize size;

    /** Level of the starting node in the graph. */
    private CFLevel startLevel = null;

    /** Starting node in the graph. */
    private CFStructureNode<?> startNode = null;

    /** Number of Nodes in the graph. */
    private int nodes = 0;

    /** Number of Edges in the graph. */
    private int edges = 0;

    /** Number of Levels in the graph. */
    private int levels = 0;

    /** First level in the linked list of levels. */
    private CFLevel downwardLevel = null;

    /** CFLevel with the smallest value in the graph. */
    private CFLevel levelMin = null;

    /** CFLevel with the largest value in the graph. */
    private CFLevel levelMax = null;

    /**
     * Internal use lock for I/O atomic transactions.
     */
    private final Object lock = new Object();

    /**
     * Removes a level from its graph, relinks its neighbours and clears it.
     *
     * @param level Level to remove.
     */
    static void unlinkLevel(final CFLevel level) {
        // Levels form a doubly linked list: upwardLevel points to the smaller neighbour and
        // downwardLevel to the larger one. The head, downwardLevel of the graph, holds the
        // smallest value.
        CFGraph graph = level.graph;
        // The smallest level is the head, so its successor becomes the new minimum. Likewise the
        // predecessor of the largest level becomes the new maximum.
        if (graph.levelMin == level)
            graph.levelMin = level.downwardLevel;

        if (graph.levelMax == level)
            graph.levelMax = level.upwardLevel;

        // A level without an upward neighbour is the head, so the graph's head pointer moves on.
        if (level.upwardLevel == null)
            graph.downwardLevel = level.downwardLevel;
        else
            level.upwardLevel.downwardLevel = level.downwardLevel;

        if (level.downwardLevel != null)
            level.downwardLevel.upwardLevel = level.upwardLevel;

        // Only the level count drops here; the node and edge counters are left as they are.
        level.clear();
        graph.levels--;
    }

    /**
     * Constructs an empty node graph.
     */
    public CFGraph() {}

    /**
     * Links an edge into the graph, splitting it over the levels between
     * its end nodes, and updates its designer.
     *
     * @param edge Edge to add.
     */
    public void addEdge(final CFEdge edge) {
        synchronized (lock) {
            // Both end nodes link the edge before splitting, so the edge is reachable from its
            // ends while edge nodes are made.
            edge.getUpwardNode().linkDownwardEdge(edge);
            edge.getDownwardNode().linkUpwardEdge(edge);

            NodeDesignerFactory.NodeDesigner designer = null;
            // Splitting starts at the level after the upward node's level and stops when it
            // reaches the downward node's level. The downward node's level is expected to follow
            // in the list; otherwise the loop runs to the last level.
            for (CFLevel level : getDownwardLevels(edge.getUpwardNode().getLevel().downwardLevel)) {
                if (level == edge.getDownwardNode().getLevel())
                    break;

                CFEdgeNode node = edge.splitEdge(level);
                node.setState(VisualState.NORMAL);
                // Edge nodes that already carry a designer keep it. Only those without one get a
                // designer and an update.
                if (node.getDesigner() == null) {
                    designer = (NodeDesignerFactory.NodeDesigner)nodeDesignerFactory.createDesigner(node);
                    node.setDesigner(designer);
                    node.getDesigner().update();
                }
            }

            // An active upward end marks the edge and its downward node as CHILD. Only if the
            // upward end is not active does an active downward end mark them PARENT.
            VisualState state = VisualState.NORMAL;
            if (edge.getUpwardNode().getState() == VisualState.ACTIVE) {
                state = VisualState.CHILD;
                edge.getDownwardNode().setState(VisualState.CHILD);
            } else if (edge.getDownwardNode().getState() == VisualState.ACTIVE) {
                state = VisualState.PARENT;
                edge.getUpwardNode().setState(VisualState.PARENT);
            }

            edge.setState(state);
            edge.setDesigner((EdgeDesignerFactory.EdgeDesigner)edgeDesignerFactory.createDesigner(edge));
            edge.getDesigner().update();

            edges++;
        }
    }

    /**
     * Adds a level to the graph and updates its designer.
     *
     * @param level New level to add.
     *
     * @return A reference to the parameter level if added successfully,
     *         or a reference to another level if a level for the
     *         parameter's level value already exists in the graph.
     */
    public CFLevel addLevel(final CFLevel level) {
        synchronized (lock) {
            CFLevel upLevel = null;
            CFLevel downLevel = downwardLevel;

            // Levels are kept in ascending order of value, from the head downwardLevel towards
            // larger values. Example: with levels 1, 3 and 5, inserting 4 stops with upLevel at 3
            // and downLevel at 5.
            while (downLevel != null && downLevel.level < level.level) {
                upLevel = downLevel;
                downLevel = downLevel.downwardLevel;
            }

            // A duplicate value returns the level already in the graph. The argument is then left
            // unlinked, and no counter or designer changes.
            if (downLevel != null && downLevel.level == level.level)
                return downLevel;

            level.upwardLevel = upLevel;
            level.downwardLevel = downLevel;

            if (downLevel != null)
                downLevel.upwardLevel = level;

            if (upLevel != null)
                upLevel.downwardLevel = level;
            else
                downwardLevel = level;

            // Edges that crossed the gap are found from both neighbours, so the same edge can turn
            // up twice. The TreeSet keeps one copy of each, which needs CFEdge to be comparable.
            // On an empty graph, or at either end of the list, one or both sides are skipped.
            Set<CFEdge> edges = new TreeSet<CFEdge>();
            if (upLevel != null) {
                for (CFNode node : upLevel.getNodes()) {
                    for (CFEdge edge : node.getDownwardEdges())
                        edges.add(edge);
                }
            }
            if (downLevel != null) {
                for (CFNode node : downLevel.getNodes()) {
                    for (CFEdge edge : node.getUpwardEdges())
                        edges.add(edge);
                }
            }

            // Each crossing edge gets a new edge node in the inserted level, with a fresh
            // designer. Unlike addEdge, no update is called on these designers here.
            NodeDesignerFactory.NodeDesigner designer = null;
            for (CFEdge edge : edges) {
                CFEdgeNode node = edge.splitEdge(level);
                node.setState(VisualState.NORMAL);
                designer = (NodeDesignerFactory.NodeDesigner)nodeDesignerFactory.createDesigner(node);
                node.setDesigner(designer);
            }

            // The first level ever added becomes the start level. This must happen before the Y
            // placement below, which reads startLevel.
            if (levels == 0)
                startLevel = level;

            levelMin = CFLevel.min(levelMin, level);
            levelMax = CFLevel.max(levelMax, level);

            level.setDesigner((LevelDesignerFactory.LevelDesigner)levelDesignerFactory.createDesigner(level));
            level.getDesigner().update();

            // A level above the start level takes the Y of its lower neighbour, and one below
            // takes the Y of its upper neighbour. Both neighbours exist, because the start level
            // is already in the list on that side. The start level itself is placed at 0.
            if (startLevel.getLevel() == level.getLevel())
                level.setY(0f);
            else if (startLevel.getLevel() > level.getLevel())
                level.setY(level.downwardLevel.getY());
            else
                level.setY(level.upwardLevel.getY());

            levels++;
            return level;
        }
    }

    /**
     * Links a structure node into its level and updates its designer.
     *
     * @param node Node to add.
     */
    public void addNode(final CFStructureNode<?> node) {
        synchronized (lock) {
            // The first node added to an empty graph becomes the start node. That call also moves
            // startLevel to the node's level.
            if (isEmpty())
                setAsStartNode(node);

            node.getLevel().linkNode(node);
            node.setState(VisualState.NORMAL);
            // Requires an expander to be set before any node is added.
            expander.validateFilters(node);
            // Nodes that come with a designer keep it.
            if (node.getDesigner() == null)
                node.setDesigner((NodeDesignerFactory.NodeDesigner)nodeDesignerFactory.createDesigner(node));
            node.getDesigner().update();

            nodes++;
        }
    }

    /**
     * Deletes all children from this graph and unloads the expander.
     * After a call to this method the graph can be used again
     * by a new search using a new expander.
     */
    public void clear() {
        // The same lock is taken by addNode, addEdge and the iterators. Java monitors are
        // reentrant, so nested calls such as addNode to setAsStartNode do not block.
        synchronized (lock) {
            // Each call removes the current head and decrements levels, so the loop ends once the
            // list is empty.
            while (downwardLevel != null)
                unlinkLevel(downwardLevel);

            if (expander != null)
                expander.unload();

            expander = null;
            startLevel = null;
            startNode = null;

            // Counters and pointers are reset even after the unlink loop. The designer factories,
            // problem size and setup signature are kept for the next search.
            nodes = 0;
            edges = 0;
            levels = 0;

            downwardLevel = null;
            levelMin = null;
            levelMax = null;
        }
    }

    /**
     * @return The number of edges in this graph.
     */
    public int edges() {
        return edges;
    }

    @Override
    protected void finalize() throws Throwable {
        // The graph is cleared while the factories are still set, and then each factory is
        // released for this graph.
        clear();
        nodeDesignerFactory.destroy(this);
        nodeDesignerFactory = null;
        edgeDesignerFactory.destroy(this);
        edgeDesignerFactory = null;
        levelDesignerFactory.destroy(this);
        levelDesignerFactory = null;

        super.finalize();
    }

    /**
     * @return The block parameters of the start node's structure.
     */
    public BlockParameters getBlockParameters() {
        // Requires a start node; an empty graph has none.
        return startNode.getStructure().getBlockParameters();
    }

    /**
     * @return The signatures of the node, edge and level designer factories.
     */
    public DesignerSignature[] getDesignerSignatures() {
        DesignerSignature[] sig = {
            nodeDesignerFactory.getSignature(),
            edgeDesignerFactory.getSignature(),
            levelDesignerFactory.getSignature()
        };

        return sig;
    }

    /**
     * @return A downward level iterator starting at the first level.
     */
    public Iterable<CFLevel> getDownwardLevels() {
        return getDownwardLevels(downwardLevel);
    }

    /**
     * @param level Level to start from.
     * @return A downward level iterator starting at the given level.
     */
    public Iterable<CFLevel> getDownwardLevels(final CFLevel level) {
        return new LevelDownwardIterator(level);
    }

    /**
     * @return The edge designer factory for this graph.
     */
    public EdgeDesignerFactory getEdgeDesignerFactory() {
        return edgeDesignerFactory;
    }

    /**
     * @return An iterator over all edges in this graph.
     */
    public Iterable<CFEdge> getEdges() {
        return new EdgeIterator(this);
    }

    /**
     * @param ldown Lower level range for the search.
     * @param lup Upper level range for the search.
     * @return A bounded edge iterator for this graph.
     */
    public Iterable<CFEdge> getEdges(final CFLevel ldown,
                                     final CFLevel lup) {
        return new EdgeIterator(this, ldown, lup);
    }

    /**
     * @return The expander loaded in this graph.
     */
    public Expander<?> getExpander() {
        return expander;
    }

    /**
     * @return The level with lowest level value in the graph.
     */
    public CFLevel getFirstLevel() {
        return levelMin;
    }

    /**
     * @return The level with highest level value in the graph.
     */
    public CFLevel getLastLevel() {
        return levelMax;
    }

    /**
     * Finds a level with a specific level value in this graph.
     *
     * @param level Wanted level value.
     *
     * @return The level, or null if level does not exist.
     */
    public CFLevel getLevelAt(final int level) {
        // The walk is linear and stops at a match or at the tail. The final check tells the two
        // cases apart.
        CFLevel l = downwardLevel;
        if (l == null)
            return null;

        while (l.level != level && l.downwardLevel != null)
            l = l.downwardLevel;

        if (l.level == level)
            return l;

        return null;
    }

    /**
     * @return The level designer factory for this graph.
     */
    public LevelDesignerFactory getLevelDesignerFactory() {
        return levelDesignerFactory;
    }

    /**
     * @return The node designer factory for this graph.
     */
    public NodeDesignerFactory getNodeDesignerFactory() {
        return nodeDesignerFactory;
    }

    /**
     * @return An iterator over all nodes in this graph.
     */
    public Iterable<CFNode> getNodes() {
        return new NodeIterator(this);
    }

    /**
     * @param ldown Lower level bound for the search.
     * @param lup Upper level bound for the search.
     * @return A bounded iterator over all nodes in this graph.
     */
    public Iterable<CFNode> getNodes(final CFLevel ldown,
                                     final CFLevel lup) {
        return new NodeIterator(this, ldown, lup);
    }

    /**
     * @return The problem size of the expander.
     */
    public MatrixSize getProblemSize() {
        return size;
    }

    /**
     * @return The setup signature used to make this graph.
     */
    public SetupSignature getSetup() {
        return setupSignature;
    }

    /**
     * @return The level of the start node in this graph.
     */
    public CFLevel getStartLevel() {
        return startLevel;
    }

    /**
     * @return The start node of this graph.
     */
    public final CFStructureNode<?> getStartNode() {
        return startNode;
    }

    /**
     * @return The strata used in this graph.
     */
    public Strata getStrata() {
        return expander.getStrata();
    }

    /**
     * @return An upward level iterator starting at the first level.
     */
    public Iterable<CFLevel> getUpwardLevels() {
        return getUpwardLevels(downwardLevel);
    }

    /**
     * @param level Level to start from.
     * @return An upward level iterator starting at the given level.
     */
    public Iterable<CFLevel> getUpwardLevels(final CFLevel level) {
        return new LevelUpwardIterator(level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getXMLNodeName() {
        return "graph";
    }

    /**
     * @return True if this graph has no nodes, false otherwise.
     */
    public boolean isEmpty() {
        // Only addNode and setNodes change this counter, so edge nodes do not count towards
        // emptiness.
        if (nodes == 0)
            return true;

        return false;
    }

    /**
     * @return True if this graph is polynomial, false otherwise.
     */
    public boolean isPolynomial() {
        return startNode == null ? false : startNode.getStructure().isPolynomial();
    }

    /**
     * @return The number of levels in this graph.
     */
    public int levels() {
        return levels;
    }

    /**
     * @return The number of nodes in this graph.
     */
    public int nodes() {
        return nodes;
    }

    /**
     * Parses a graph stored in the older file format, mapping old setup
     * names to the current setups and expanders.
     *
     * @param e Graph element.
     * @param reader Graph reader that parses objects from the file.
     * @return Always null.
     *
     * @throws SGXException If any generic error occurs.
     */
    public CFGraph parseXMLNode31(final Element e, final SGXGraphReader reader)
    throws SGXException {
        synchronized (lock) {
            Element header = reader.getHeader();
            Setup<?> setup;
            String expanderClass = null;
            try {
                Element s = reader.getElement(header, "setup");
                String sn = s.getAttribute("name");
                String sp = sn;
                // Each case checks the name again with equals, because different names can share a
                // hash code. A name that matches no case is used as the setup name unchanged, with
                // no expander class.
                switch (sn.hashCode()) {
                    case 302484490: //Full rank Polynomial matrix
                        if (!sn.equals("Full rank Polynomial matrix"))
                            break;
                        sp = "Matrix Polynomial";
                        expanderClass = "MatrixPolyFullRankExpander";
                        break;
                    case -466100423: //Observability Pair
                        if (!sn.equals("Observability Pair"))
                            break;
                        sp = "State-Space System";
                        expanderClass = "ObservabilityPairExpander";
                        break;
                    case 784246911: //Controllability Pair
                        if (!sn.equals("Controllability Pair"))
                            break;
                        sp = "State-Space System";
                        expanderClass = "ControllabilityPairExpander";
                        break;
                    default:
                        break;
                }
                setup = PluginManager.getLoadedSetup(reader.winID, sp);
                setupSignature = setup.getSignature();
            } catch (Exception ex) {
                throw new SGXException("Unknown or missing setup.");
            }

            parseXMLNode31(setup, expanderClass, reader);
        }
        // Always returns null, even when parsing succeeds; the graph is filled in place.
        return null;
    }

    /**
     * Type preserving method called after the XML setup is found and verified.
     *
     * @param setup Setup used to make this graph.
     * @param expanderClass If not NULL, expander used to load this graph.
     * @param reader Graph reader that parses objects from the file.
     * @return A reference to the parsed graph.
     *
     * @throws SGXException If any generic error occurs.
     */
    private <T extends Structure<T>> CFGraph parseXMLNode31(final Setup<T> setup,
                                                            final String expanderClass,
                                                            final SGXGraphReader reader)
    throws SGXException {
        Map<String, CFLevel>ids2levels = new Hashtable<String, CFLevel>();
        Map<String, CFStructureNode<?>> ids2nodes = new Hashtable<String, CFStructureNode<?>>();

        Element root = reader.getRoot();
        Element header = reader.getHeader();
        Charset charset = PreferenceManager.getScreenPainter().getCharset();
        Notation notation;

        //Find designers
        NodeDesignerFactory nodeDf;
        EdgeDesignerFactory edgeDf;
        LevelDesignerFactory levelDf;
        try {
            Element n;
            String nn;

            n = reader.getElement(header, DesignerSignature.DesignerType.NODE_DESIGNER.toString());
            nn = n.getAttribute("name");
            nodeDf = (NodeDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

            n = reader.getElement(header, DesignerSignature.DesignerType.EDGE_DESIGNER.toString());
            nn = n.getAttribute("name");
            edgeDf = (EdgeDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

            n = reader.getElement(header, DesignerSignature.DesignerType.LEVEL_DESIGNER.toString());
            nn = n.getAttribute("name");
            levelDf = (LevelDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

        } catch (Exception ex) {
            throw new SGXException("Unknown or missing designer.");
        }

        //Check custom notation, keeping the current one if it is missing
        try {
            // A missing or unreadable notation element is ignored, and the notation already in the
            // preferences is used.
            PreferenceManager.local(reader.winID).graph.notation.parseXMLNode(reader.getElement(header, "font.Notation"), reader);
        } catch (Exception ex) {
        }
        notation = PreferenceManager.local(reader.winID).graph.notation.get();

        //Find the strata
        Strata strata;
        try {
            Element str = reader.getElement(header, "strata");
            // Files in this format name no expander; the strata is the setup's, found by the setup
            // name.
            strata = Strata.ORBIT.parseXMLNode31(str, setup.getSignature().getName(), reader);

        } catch (Exception ex) {
            throw new SGXException("Unknown or missing strata: " + ex.getMessage());
        }

        //Load size parameters
        SizeParameters sizes;
        try {
            // Size parameters are read into a new object and then handed to the expander.
            sizes = new SizeParameters();
            sizes.parseXMLNode(reader.getElement(header, "sizes"), reader);

        } catch (Exception ex) {
            throw new SGXException("Error parsing size parameters: " + ex.getMessage());
        }

        //Load a new expander and the size parameters
        Expander<?> exp;
        // An expander class named by the old setup is tried first. If that plugin fails, the
        // default expander for the strata is used.
        if (expanderClass == null) {
            exp =  setup.getExpander(strata);
        } else {
            try {
                exp = setup.getExpander(expanderClass, strata);
            } catch (PluginException e) {
                exp = setup.getExpander(strata);
            }
        }
        exp.setSizeParameters(sizes);
        // As in parseXMLNode, the filters are initialised and the expander loaded once its sizes are set.
        exp.initializeFilters();
        exp.load();

        //First set references then initialize any designer
        setExpander(exp);
        reader.expander = exp;
        // Each factory setter calls initialize with the expander and its problem size, so
        // setExpander must run before these calls.
        setNodeDesignerFactory(nodeDf);
        setEdgeDesignerFactory(edgeDf);
        setLevelDesignerFactory(levelDf);
        reader.nodeDesignerFactory = nodeDf;
        reader.edgeDesignerFactory = edgeDf;
        reader.levelDesignerFactory = levelDf;
        PluginManager.local(reader.winID).setActiveDesigner(nodeDf.getSignature());
        PluginManager.local(reader.winID).setActiveDesigner(edgeDf.getSignature());
        PluginManager.local(reader.winID).setActiveDesigner(levelDf.getSignature());

        //Parse levels and nodes
        Element l = reader.getElement(root, "levels");
        List<Element> levels = reader.getElements(l, "level");
        for (Element levele : levels) {
            // Level values are read as decimal outside any try. A malformed value propagates as a
            // NumberFormatException and is not wrapped in an SGXException.
            CFLevel level = new CFLevel(this, Integer.valueOf(levele.getAttribute("value")));
            level.parseXMLNode(levele, reader);
            ids2levels.put(levele.getAttribute("id"), level);
            // addLevel makes the first parsed level the start level for Y placement. The file's
            // start level replaces it only after all levels are linked.
            addLevel(level);
        }
        startLevel = ids2levels.get(l.getAttribute("startlevel"));

        //Parse nodes
        try {
            Element n = reader.getElement(root, "nodes");
            List<Element> nodes = reader.getElements(n, "node");
            for (Element nodee : nodes) {
                CFLevel level = ids2levels.get(nodee.getAttribute("level"));
                // Node indices are stored in hexadecimal. For example, "1f" reads as 31.
                int index = Integer.valueOf(nodee.getAttribute("index"), 16);
                CFStructureNode<?> node = new CFStructureNode(exp.createStructure(), level, index);
                node.parseXMLNode(nodee, reader);
                node.setMathString(charset, notation);
                ids2nodes.put(nodee.getAttribute("id"), node);
                // addNode makes the first parsed node the start node. The start node named in the
                // file then replaces it.
                addNode(node);
            }
            setAsStartNode(ids2nodes.get(n.getAttribute("startnode")));

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                SGXException sgxex = new SGXException("Error parsing the nodes. The file may be corrupted: " + ex.getMessage());
                // The original stack trace is copied so the report points at the failing step,
                // though the cause is not chained.
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            } else {
                SGXException sgxex = new SGXException("Error parsing the nodes. The file may be corrupted.");
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            }
        }

        //Parse edges from nodes and link together
        try {
            Element e = reader.getElement(root, "edges");
            List<Element> edges = reader.getElements(e, "edge");
            for (Element edgee : edges) {
                CFStructureNode n1 = ids2nodes.get(edgee.getAttribute("from"));
                CFStructureNode n2 = ids2nodes.get(edgee.getAttribute("to"));
                StructurePair p = n1.getStructure().differ(getStrata(), n2.getStructure());
                CFEdge edge = new CFEdge(p, n1, n2);
                edge.parseXMLNode(edgee, reader);
                edge.setMathString(charset, notation);

                // Edge nodes are split and parsed before addEdge links the edge. addEdge then
                // gives a designer only to edge nodes that have none.
                for (Element edgeNodee : reader.getElements(edgee, "edge-node")) {
                    CFLevel level = ids2levels.get(edgeNodee.getAttribute("level"));
                    CFEdgeNode node = edge.splitEdge(level);
                    node.parseXMLNode(edgeNodee, reader);
                    node.setMathString(charset, notation);
                }

                addEdge(edge);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                SGXException sgxex = new SGXException("Error parsing the edges. The file may be corrupted: " + ex.getMessage());
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            } else {
                SGXException sgxex = new SGXException("Error parsing the edges. The file may be corrupted.");
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            }
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CFGraph parseXMLNode(final Element e, final SGXGraphReader reader)
    throws SGXException {
        synchronized (lock) {
            Element header = reader.getHeader();
            Setup<?> setup;
            try {
                Element n = reader.getElement(header, "setup");
                String nn = n.getAttribute("name");
                setup = PluginManager.getLoadedSetup(reader.winID, nn);
                setupSignature = setup.getSignature();
            } catch (Exception ex) {
                throw new SGXException("Unknown or missing setup.");
            }

            parseXMLNode(setup, reader);
        }
        return null;
    }

    /**
     * Type preserving method called after the XML setup is found and verified.
     *
     * @param setup Setup used to make this graph.
     * @param reader Graph reader that parses objects from the file.
     * @return A reference to the parsed graph.
     *
     * @throws SGXException If any generic error occurs.
     */
    private <T extends Structure<T>> CFGraph parseXMLNode(final Setup<T> setup,
                                                          final SGXGraphReader reader)
    throws SGXException {
        Map<String, CFLevel>ids2levels = new Hashtable<String, CFLevel>();
        Map<String, CFStructureNode<?> > ids2nodes = new Hashtable<String, CFStructureNode<?> >();
        
        Element root = reader.getRoot();
        Element header = reader.getHeader();
        Charset charset = PreferenceManager.getScreenPainter().getCharset();
        Notation notation;
        ParamNotation pn;

        //Find designers
        NodeDesignerFactory nodeDf;
        EdgeDesignerFactory edgeDf;
        LevelDesignerFactory levelDf;
        try {
            Element n;
            String nn;

            n = reader.getElement(header, DesignerSignature.DesignerType.NODE_DESIGNER.toString());
            nn = n.getAttribute("name");
            nodeDf = (NodeDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

            n = reader.getElement(header, DesignerSignature.DesignerType.EDGE_DESIGNER.toString());
            nn = n.getAttribute("name");
            edgeDf = (EdgeDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

            n = reader.getElement(header, DesignerSignature.DesignerType.LEVEL_DESIGNER.toString());
            nn = n.getAttribute("name");
            levelDf = (LevelDesignerFactory)PluginManager.getLoadedDesigner(reader.winID, nn);

        } catch (Exception ex) {
            throw new SGXException("Unknown or missing designer.");
        }

        //Check custom notation, falling back to the current preferences
        try {
            EnumOption pref = PreferenceManager.local(reader.winID).graph.notation;
            Element f = reader.getElement(header, pref.getXMLNodeName());
            pref.parseXMLNode(f, reader);
            notation = (Notation)pref.get();
            // The custom modifier comes from the same element's "custom" attribute, as written by
            // toXMLNode.
            notation.setCustomModifier(f.getAttribute("custom"));

            pref = PreferenceManager.local(reader.winID).graph.paramNotation;
            f = reader.getElement(header, pref.getXMLNodeName());
            pref.parseXMLNode(f, reader);
            pn = (ParamNotation)pref.get();

        } catch (Exception ex) {
            // A failure in either notation falls back to the preferences for both. The notation
            // may already have been parsed into the preferences by then.
            notation = PreferenceManager.local(reader.winID).graph.notation.get();
            pn = PreferenceManager.local(reader.winID).graph.paramNotation.get();
        }

        //Find the strata
        Strata strata;
        try {
            Element str = reader.getElement(header, "strata");
            strata = Strata.ORBIT.parseXMLNode(str, reader);

        } catch (Exception ex) {
            throw new SGXException("Unknown or missing strata: " + ex.getMessage());
        }

        //Load a new expander and the size parameters
        try {
            Element exp = reader.getElement(header, "expander");
            // The expander class is required here; a missing class is an error, not a fallback.
            expander = setup.getExpander(exp.getAttribute("class"), strata);

        } catch (Exception ex) {
            throw new SGXException("Unknown or missing expander: " + ex.getMessage());
        }

        //Load size parameters
        try {
            expander.getSizeParameters().parseXMLNode(reader.getElement(header, "sizes"), reader);
        } catch (Exception ex) {
            throw new SGXException("Error parsing size parameters: " + ex.getMessage());
        }

        // Filters are initialised and the expander loaded only after its size parameters are read.
        expander.initializeFilters();
        expander.load();

        //First set references then initialize any designer
        setExpander(expander);
        // setExpander is given the field that was just assigned, so that the problem size is taken
        // from it before the factories initialise.
        reader.expander = expander;
        setNodeDesignerFactory(nodeDf);
        setEdgeDesignerFactory(edgeDf);
        setLevelDesignerFactory(levelDf);
        reader.nodeDesignerFactory = nodeDf;
        reader.edgeDesignerFactory = edgeDf;
        reader.levelDesignerFactory = levelDf;
        PluginManager.local(reader.winID).setActiveDesigner(nodeDf.getSignature());
        PluginManager.local(reader.winID).setActiveDesigner(edgeDf.getSignature());
        PluginManager.local(reader.winID).setActiveDesigner(levelDf.getSignature());

        //Parse levels and nodes
        Element l = reader.getElement(root, "levels");
        List<Element> levels = reader.getElements(l, "level");
        for (Element levele : levels) {
            CFLevel level = new CFLevel(this, Integer.valueOf(levele.getAttribute("value")));
            level.parseXMLNode(levele, reader);
            ids2levels.put(levele.getAttribute("id"), level);
            addLevel(level);
        }
        startLevel = ids2levels.get(l.getAttribute("startlevel"));

        //Parse nodes
        try {
            Element n = reader.getElement(root, "nodes");
            List<Element> nodes = reader.getElements(n, "node");
            for (Element nodee : nodes) {
                CFLevel level = ids2levels.get(nodee.getAttribute("level"));
                // Node indices are stored in hexadecimal. For example, "a" reads as 10.
                int index = Integer.valueOf(nodee.getAttribute("index"), 16);
                CFStructureNode<?> node = new CFStructureNode(expander.createStructure(), level, index);
                node.parseXMLNode(nodee, reader);
                node.setMathString(charset, notation, pn);
                ids2nodes.put(nodee.getAttribute("id"), node);
                addNode(node);
            }
            // The start node named in the file replaces the first node, which addNode made the
            // start node.
            setAsStartNode(ids2nodes.get(n.getAttribute("startnode")));

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                SGXException sgxex = new SGXException("Error parsing the nodes. The file may be corrupted: " + ex.getMessage());
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            } else {
                SGXException sgxex = new SGXException("Error parsing the nodes. The file may be corrupted.");
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            }
        }

        //Parse edges from nodes and link together
        try {
            Element e = reader.getElement(root, "edges");
            List<Element> edges = reader.getElements(e, "edge");
            for (Element edgee : edges) {
                CFStructureNode n1 = ids2nodes.get(edgee.getAttribute("from"));
                CFStructureNode n2 = ids2nodes.get(edgee.getAttribute("to"));
                StructurePair p = n1.getStructure().differ(getStrata(), n2.getStructure());
                CFEdge edge = new CFEdge(p, n1, n2);
                edge.parseXMLNode(edgee, reader);
                edge.setMathString(charset, notation, pn);

                for (Element edgeNodee : reader.getElements(edgee, "edge-node")) {
                    CFLevel level = ids2levels.get(edgeNodee.getAttribute("level"));
                    CFEdgeNode node = edge.splitEdge(level);
                    node.parseXMLNode(edgeNodee, reader);
                    node.setMathString(charset, notation);
                }

                addEdge(edge);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                SGXException sgxex = new SGXException("Error parsing the edges. The file may be corrupted: " + ex.getMessage());
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            } else {
                SGXException sgxex = new SGXException("Error parsing the edges. The file may be corrupted.");
                sgxex.setStackTrace(ex.getStackTrace());
                throw sgxex;
            }
        }

        return this;
    }

    /**
     * Sets a specific node as the starting node, from which all other
     * nodes and edges originate. There can be only one start node.
     *
     * @param node Node to be set.
     */
    public void setAsStartNode(final CFStructureNode<?> node) {
        // Setting the current start node again does nothing, and this check runs before the lock
        // is taken.
        if (startNode == node)
            return;

        synchronized (lock) {
            if (startNode != null)
                startNode.setIsStart(false);

            // Requires a non-null node. The previous start node has already lost its flag, so only
            // one node carries it.
            node.setIsStart(true);
            startNode = node;
            // The start level always follows the start node's level.
            startLevel = node.getLevel();
        }
    }

    /**
     * Sets a specific edge designer factory for this graph.
     *
     * @param edgeDf New edge designer factory for this graph.
     */
    public void setEdgeDesignerFactory(final EdgeDesignerFactory edgeDf) {
        // The old factory is released for this graph before it is replaced.
        if (edgeDesignerFactory != null)
            edgeDesignerFactory.destroy(this);

        edgeDesignerFactory = edgeDf;
        // Uses the current expander and problem size, so call setExpander first. Requires a
        // non-null factory.
        edgeDf.initialize(expander, getProblemSize());
    }

    /**
     * Sets the expected number of edges for this graph.
     *
     * @param edges The number of edges to set.
     */
    public void setEdges(final int edges) {
        // Overwrites the counter only; the graph structure is not touched.
        this.edges = edges;
    }

    /**
     * Assigns an expander to this graph and takes its problem size.
     *
     * @param expander Expander for this graph.
     */
    public void setExpander(final Expander<?> expander) {
        this.expander = expander;
        // The problem size is taken once, when the expander is assigned.
        size = expander.getProblemSize();
    }

    /**
     * Sets the signature of the setup used to create this graph.
     *
     * @param setup Setup used to create this graph.
     */
    public void setSetup(final SetupSignature setup) {
        setupSignature = setup;
    }

    /**
     * Sets a specific level designer factory for this graph.
     *
     * @param levelDf New level designer factory for this graph.
     */
    public void setLevelDesignerFactory(final LevelDesignerFactory levelDf) {
        if (levelDesignerFactory != null)
            levelDesignerFactory.destroy(this);

        levelDesignerFactory = levelDf;
        levelDf.initialize(expander, getProblemSize());
    }

    /**
     * Sets the expected number of levels for this graph.
     *
     * @param levels The number of levels to set.
     *
     */
    public void setLevels(final int levels) {
        this.levels = levels;
    }

    /**
     * Sets a specific node designer factory for this graph.
     *
     * @param nodeDf New node designer factory for this graph.
     */
    public void setNodeDesignerFactory(final NodeDesignerFactory nodeDf) {
        if (nodeDesignerFactory != null)
            nodeDesignerFactory.destroy(this);

        nodeDesignerFactory = nodeDf;
        nodeDf.initialize(expander, getProblemSize());
    }

    /**
     * Sets the expected number of nodes for this graph.
     *
     * @param nodes The number of nodes to set.
     *
     */
    public void setNodes(final int nodes) {
        // The node counter decides isEmpty, and so whether addNode makes its node the start node.
        this.nodes = nodes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toXMLNode(final SGXGraphWriter writer) {
        Map<CFEdge, int[]> edges = new HashMap<CFEdge, int[]>();
        Map<CFLevel, Integer> levels = new HashMap<CFLevel, Integer>();

        Element root = writer.getRoot();
        Element header = writer.getHeader();

        header.appendChild(getStrata().toXMLNode(writer));
        header.appendChild(getSetup().toXMLNode(writer));
        header.appendChild(getExpander().toXMLNode(writer));
        header.appendChild(getExpander().getSizeParameters().toXMLNode(writer));
        header.appendChild(getNodeDesignerFactory().getSignature().toXMLNode(writer));
        header.appendChild(getEdgeDesignerFactory().getSignature().toXMLNode(writer));
        header.appendChild(getLevelDesignerFactory().getSignature().toXMLNode(writer));

        // The custom modifier goes into the notation element itself, where parseXMLNode reads it.
        Element n = PreferenceManager.local(writer.winID).graph.notation.toXMLNode(writer);
        n.setAttribute("custom", PreferenceManager.local(writer.winID).graph.notation.get().getCustomModifier());
        header.appendChild(n);
        header.appendChild(PreferenceManager.local(writer.winID).graph.paramNotation.toXMLNode(writer));
        root.appendChild(header);

        // Level ids start at 0 and count only levels that are not deleted. Nodes and edge nodes
        // refer to their level by this id.
        int levelCount = 0;
        Element Levels = writer.createElement("levels");
        for (CFLevel level : getDownwardLevels()) {
            if (level.isDeleted())
                continue;

            Element levele = level.toXMLNode(writer);
            levele.setAttribute("id", Integer.toString(levelCount));
            levels.put(level, levelCount);
            Levels.appendChild(levele);

            // The startlevel attribute is written only when the start level is itself written.
            if (startLevel == level)
                Levels.setAttribute("startlevel", Integer.toString(levelCount));

            levelCount++;
        }
        root.appendChild(Levels);

        // Node ids start at 1, because the count is incremented before use. For example, the first
        // kept node is written as "1" and the third as "3".
        int nodeCount = 0;
        Element nodes = writer.createElement("nodes");
        for (CFNode nodecore : getNodes()) {
            // Edge nodes are written inside their edges, so only structure nodes are numbered
            // here.
            if (nodecore.isEdgeNode() || nodecore.isDeleted())
                continue;

            nodeCount++;
            Element nodee = nodecore.toXMLNode(writer);
            nodee.setAttribute("id", Integer.toString(nodeCount));
            CFLevel level = nodecore.getLevel();
            nodee.setAttribute("level", Integer.toString(levels.get(level)));
            nodes.appendChild(nodee);

            // Edge nodes were skipped above, so this cast expects only structure nodes.
            CFStructureNode<?> node = (CFStructureNode<?>)nodecore;
            // A node's upward edges make it the "to" end of those edges, and its downward edges
            // make it the "from" end. An edge whose other end is skipped keeps 0 in that slot, and
            // no written node has id 0.
            for (CFEdge edge : node.getUpwardEdges()) {
                if (edge.isDeleted())
                    continue;

                int[] ends;
                if (edges.containsKey(edge))
                    ends = edges.get(edge);
                else
                    ends = new int[2];

                ends[1] = nodeCount;
                edges.put(edge, ends);
            }
            for (CFEdge edge : node.getDownwardEdges()) {
                if (edge.isDeleted())
                    continue;

                int[] ends;
                if (edges.containsKey(edge))
                    ends = edges.get(edge);
                else
                    ends = new int[2];

                ends[0] = nodeCount;
                edges.put(edge, ends);
            }

            // Only one node carries the start flag, so the attribute names at most one node.
            if (nodecore.isStartNode())
                nodes.setAttribute("startnode", Integer.toString(nodeCount));
        }
        root.appendChild(nodes);

        Element Edges = writer.createElement("edges");
        // Edges are written in HashMap order, which is unspecified. Reading resolves "from" and
        // "to" by id, which is why all nodes are written before any edge.
        for (Map.Entry<CFEdge, int[]> ee : edges.entrySet()) {
            CFEdge edge = ee.getKey();
            Element edgee = edge.toXMLNode(writer);
            edgee.setAttribute("from", Integer.toString(ee.getValue()[0]));
            edgee.setAttribute("to", Integer.toString(ee.getValue()[1]));

            for (CFEdgeNode node : edge.getEdgeNodes()) {
                Element nodee = node.toXMLNode(writer);
                nodee.setAttribute("level", Integer.toString(levels.get(node.getLevel())));
                edgee.appendChild(nodee);
            }

            Edges.appendChild(edgee);
        }
        root.appendChild(Edges);

        return root;
    }

    /**
     * Edge iterator with optionally bounded range.
     */
    final class EdgeIterator extends CFIterator<CFEdge, CFEdge> {
        /** Node iterator. */
        private Iterator<CFNode> nit;

        /** CFEdge iterator. */
        private Iterator<CFEdge> eit;

        /** Level iterator. */
        private final Iterator<CFLevel> lit;

        /** Level at which the search stops. */
        private final CFLevel lstop;

        /**
         * Constructor for an iterator without bounded range.
         *
         * @param graph Graph for nodes and edges.
         */
        EdgeIterator(final CFGraph graph) {
            super();

            // Walks all levels, starting from the head.
            lit = graph.getDownwardLevels().iterator();
            lstop = null;

            nextLLink();
        }

        /**
         * Constructor for an iterator with bounded range.
         *
         * @param graph Graph for nodes and edges.
         * @param ldown Lower search range.
         * @param lup Upper search range.
         */
        EdgeIterator(final CFGraph graph, final CFLevel ldown, final CFLevel lup) {
            super();

            lit = graph.getDownwardLevels(ldown).iterator();
            lstop = lup;

            nextLLink();
        }

        private CFEdge nextELink() {
            if (eit != null && eit.hasNext())
                return eit.next();

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFEdge nextLink(final CFEdge e) {
            return nextLLink();
        }

        private CFEdge nextLLink() {
            // Each step holds the graph lock, so it does not interleave with addLevel, addEdge,
            // addNode or clear.
            synchronized (CFGraph.this.lock) {
                next = nextNLink();
                while (next == null && lit.hasNext()) {
                    CFLevel level = lit.next();

                    nit = level.getNodes().iterator();
                    next = nextNLink();

                    // Reaching lstop ends the walk; a lup that is never reached lets the walk run
                    // to the last level.
                    if (level == lstop)
                        return null;
                }
            }

            return next;
        }

        private CFEdge nextNLink() {
            next = nextELink();
            while (next == null && nit != null && nit.hasNext()) {
                CFNode node = nit.next();
                // Edges are taken from each node's downward side only.
                eit = node.getDownwardEdges().iterator();
                next = nextELink();
            }

            return next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFEdge value(final CFEdge l) {
            return l;
        }
    }

    /**
     * Downward level iterator.
     */
    final class LevelDownwardIterator extends CFIterator<CFLevel, CFLevel> {
        LevelDownwardIterator(final CFLevel startLevel) {
            super(startLevel);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFLevel nextLink(CFLevel level) {
            // Moves towards larger level values.
            return level.downwardLevel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFLevel value(final CFLevel l) {
            return l;
        }
    }

    /**
     * Upward level iterator.
     */
    final class LevelUpwardIterator extends CFIterator<CFLevel, CFLevel> {
        LevelUpwardIterator(final CFLevel endLevel) {
            super(endLevel);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFLevel nextLink(CFLevel level) {
            return level.upwardLevel;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFLevel value(final CFLevel l) {
            return l;
        }
    }

    /**
     * Node iterator with optionally bounded range.
     */
    final class NodeIterator extends CFIterator<CFNode, CFNode> {
        /** Node iterator. */
        private Iterator<CFNode> nit;

        /** Level iterator. */
        private final Iterator<CFLevel> lit;

        /** Level at which the search stops. */
        private final CFLevel lstop;

        /**
         * Constructor for an iterator without bounded range.
         *
         * @param graph Graph for the iterator.
         */
        NodeIterator(final CFGraph graph) {
            super();

            lit = graph.getDownwardLevels().iterator();
            lstop = null;

            nextLLink();
        }

        /**
         * Constructor for a bounded iterator.
         *
         * @param graph Graph for the iterator.
         * @param ldown Lower search range level.
         * @param lup Upper search range level.
         */
        NodeIterator(final CFGraph graph, final CFLevel ldown, final CFLevel lup) {
            super();

            lit = graph.getDownwardLevels(ldown).iterator();
            lstop = lup;

            nextLLink();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFNode nextLink(final CFNode node) {
            return nextLLink();
        }

        private CFNode nextLLink() {
            // Each step holds the graph lock, as in EdgeIterator.
            synchronized (CFGraph.this.lock) {
                next = nextNLink();
                while (next == null && lit.hasNext()) {
                    CFLevel level = lit.next();

                    nit = level.getNodes().iterator();
                    next = nextNLink();

                    // Reaching lstop ends the walk, and an unreached lup lets it run to the last
                    // level.
                    if (level == lstop)
                        return null;
                }
            }

            return next;
        }

        private CFNode nextNLink() {
            if (nit != null && nit.hasNext())
                return nit.next();

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public CFNode value(final CFNode n) {
            return n;
        }
    }
}
