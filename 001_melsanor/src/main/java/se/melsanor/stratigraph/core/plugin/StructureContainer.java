package se.melsanor.stratigraph.core.plugin;

import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.util.DataContainer;
import se.melsanor.stratigraph.core.util.Eigenvalue;

/**
 * This container holds structure results together with the setup, expander,
 * strata and parameters that produced them.
 */
public class StructureContainer<T extends Structure<T>> implements DataContainer {
    
    /**
     * The block parameters of the structure
     */
    private final BlockParameters bp;
    
    /**
     * The strata of the structure
     */
    private final Strata strata;
    
    /**
     * The size features of the structure
     */
    private final SizeParameters sp;
    
    /**
     * The name of the setup creating the data
     */
    private final String setupName;
    
    /**
     * The name of the setup expander creating the data
     */
    private final String expanderName;
    
    /**
     * The base data of the container
     */
    private final T structure;
    
    /**
     * The eigenvalues of the result
     */
    private final Eigenvalue[] eigv;
    
    
    /**
     * Creates a data container with the provided setup, expander, strata,
     * size parameters and the resulting structure.
     */
    public StructureContainer(T data, String setupName, String expanderName, Strata strata, SizeParameters sizeParameters) {
        // The block parameters are the structure's own. No eigenvalues are stored, so
        // getEigenvalues returns null.
        this(data, setupName, expanderName, strata, data.getBlockParameters(), sizeParameters, null);
    }
    
    /**
     * Creates a data container with the provided setup, expander, and
     * structure parameters.
     */
    public StructureContainer(String setupName, String expanderName, Strata strata, BlockParameters blockParameters, SizeParameters sizeParameters) {
        // No structure is stored, so getStructure returns null.
        this(null, setupName, expanderName, strata, blockParameters, sizeParameters, null);
    }
    
    /**
     * Creates a data container with the provided setup, expander,
     * structure parameters and eigenvalues.
     */
    public StructureContainer(String setupName, String expanderName, Strata strata, BlockParameters blockParameters, SizeParameters sizeParameters, Eigenvalue[] eigv) {
        this(null, setupName, expanderName, strata, blockParameters, sizeParameters, eigv);
    }
    
    /**
     * Creates a data container with the provided
     * control parameters, the resulting data frame,
     * the blocks and their sizes.
     */
    public StructureContainer(T data, String setupName, String expanderName, Strata strata, BlockParameters bp, SizeParameters sp, Eigenvalue[] eigv) {
        // This is checked only when assertions are enabled with -ea. sp, data and eigv are allowed
        // to be null.
        assert (bp != null && strata != null && setupName != null && expanderName != null);
        
        structure = data;
        this.eigv = eigv;
        this.strata = strata;
        this.setupName = setupName;
        this.expanderName = expanderName;
        this.sp = sp;
        this.bp = bp;
    }

    /**
     * Gets the eigenvalues (if exist) of the result. Can be null
     * if no values exist.
     */
    public final Eigenvalue[] getEigenvalues() {
        // The array is returned as stored, not copied.
        return eigv;
    }
        
    /**
     * Gets the setup name (label) of the setup creating the data
     */
    public final String getSetupName() {
        return setupName;
    }
    
    /**
     * Gets the expander name (label) of the setup creating the data
     */
    public final String getExpanderName() {
        return expanderName;
    }
    
    
    /**
     * Gets the block parameters used for this result.
     */
    public final BlockParameters getBlockParameters() {
        return bp;
    }
    
    /**
     * Gets the size parameters for this result.
     */
    public final SizeParameters getSizeParameters() {
        return sp;
    }
    
    /**
     * Gets the strata of this result.
     */
    public final Strata getStrata() {
        return strata;
    }
    
    /**
     * Gets the raw structure held by this container.
     */
    public final T getStructure() {
        return structure;
    }

    public final boolean hasData() {
        // This is always true, even when no structure is held. A Result built with any
        // StructureContainer therefore reports data.
        return true;
    }
}
