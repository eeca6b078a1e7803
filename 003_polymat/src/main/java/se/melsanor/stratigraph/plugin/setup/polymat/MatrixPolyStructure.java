/*
 * Models the structure of a matrix polynomial as four groups of block indices: singular indices of
 * type R and of type L, infinite indices N, and a list J of regular index groups. Constructors
 * build these groups from a mixed block array or from explicit groups. Most computations
 * (codimension, differences, equality, sizes, normal rank, output) check L.exists() and leave L
 * out when it returns false. Instances are read from and written to SGX XML nodes, and rendered as
 * text. parseXMLNode changes the existing groups in place, so a reused instance takes on the
 * parsed content.
 */
package se.melsanor.stratigraph.plugin.setup.polymat;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.structure.BlockIndices;
import se.melsanor.stratigraph.core.structure.BlockParameters;
import se.melsanor.stratigraph.core.structure.BlockType;
import se.melsanor.stratigraph.core.structure.InfiniteIndices;
import se.melsanor.stratigraph.core.structure.MatrixSize;
import se.melsanor.stratigraph.core.structure.RegularIndices;
import se.melsanor.stratigraph.core.structure.RegularIndicesList;
import se.melsanor.stratigraph.core.structure.SingularIndices;
import se.melsanor.stratigraph.core.structure.SizeParameters;
import se.melsanor.stratigraph.core.structure.Strata;
import se.melsanor.stratigraph.core.structure.Structure;
import se.melsanor.stratigraph.core.structure.StructureCastException;
import se.melsanor.stratigraph.core.structure.StructurePair;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Text;

public final class MatrixPolyStructure extends Structure<MatrixPolyStructure> {

    /**
     * R normally holds type-R indices, but the full-rank expander case in the array constructor
     * can store type-L indices here, which is why getIndices, getType, getBlockParameters and
     * nrank inspect R.getType().
     */
    public final SingularIndices R;
    public final SingularIndices L;
    public final InfiniteIndices N;
    public final RegularIndicesList J;

    public MatrixPolyStructure() {
        this.J = new RegularIndicesList();
        this.N = new InfiniteIndices();
        this.R = new SingularIndices(BlockType.R);
        this.L = new SingularIndices(BlockType.L);
    }

    /**
     * Sorts the blocks by runtime type: every regular group is appended to J in array order, and
     * for each singular type and for N a later block replaces an earlier one. Blocks of any other
     * type are ignored. With an empty array, linearProblem is never read and all four groups are
     * fresh defaults.
     */
    public MatrixPolyStructure(final BlockIndices<?>[] blocks, final String linearProblem) {
        if (blocks.length == 0) {
            this.R = new SingularIndices(BlockType.R);
            this.L = new SingularIndices(BlockType.L);
            this.J = new RegularIndicesList();
            this.N = new InfiniteIndices();
        } else {
            SingularIndices R = null;
            SingularIndices L = null;
            InfiniteIndices N = null;
            this.J = new RegularIndicesList();
            // Extract the different kinds of indices
            for (final BlockIndices<?> block : blocks) {
                if (block instanceof SingularIndices) {
                    if (((SingularIndices) block).getType() == BlockType.R) {
                        R = (SingularIndices) block;
                    } else {
                        L = (SingularIndices) block;
                    }
                } else if ((Object) block instanceof RegularIndices) {
                    this.J.add((RegularIndices) (Object) block);
                } else if (block instanceof InfiniteIndices) {
                    N = (InfiniteIndices) block;
                }
            }
            if (N == null) {
                this.N = new InfiniteIndices();
            } else {
                this.N = N;
            }
            // The name comparison ignores case. In this mode only one singular group is kept, in
            // R: type-R indices are preferred, type-L indices are used if no R block was given,
            // and L is built with a null second argument.
            if (linearProblem.equalsIgnoreCase("MatrixPolyFullRankExpander")) {
                if (R != null) {
                    this.R = R;
                } else if (L != null) {
                    this.R = L;
                } else {
                    this.R = new SingularIndices(BlockType.R);
                }
                this.L = new SingularIndices(BlockType.L, null);
            } else {
                // Outside the expander mode, any group that is missing from the array falls back
                // to a new default group of the right type.
                if (R == null) {
                    this.R = new SingularIndices(BlockType.R);
                } else {
                    this.R = R;
                }
                if (L == null) {
                    this.L = new SingularIndices(BlockType.L);
                } else {
                    this.L = L;
                }
            }
        }
    }

    /**
     * Delegates with a new, default InfiniteIndices.
     */
    public MatrixPolyStructure(final SingularIndices R,
                               final RegularIndicesList J) {
        this(R, J, new InfiniteIndices());
    }

    /**
     * N is not checked for null here, unlike in the four-argument constructor. L is built the same
     * way as in the expander case; differ uses this constructor when L does not exist.
     */
    public MatrixPolyStructure(final SingularIndices R,
                               final RegularIndicesList J,
                               final InfiniteIndices N) {
        if (R == null || J == null) {
            throw new IllegalArgumentException("Singular and regular indices cannot be null.");
        }
        this.R = R;
        this.L = new SingularIndices(BlockType.L, null);
        this.J = J;
        this.N = N;
    }

    public MatrixPolyStructure(final SingularIndices R,
                               final SingularIndices L,
                               final RegularIndicesList J) {
        this(R, L, J, new InfiniteIndices());
    }

    /**
     * All four groups are required, so a null for any of them throws IllegalArgumentException
     * before any field is set.
     */
    public MatrixPolyStructure(final SingularIndices R,
                               final SingularIndices L,
                               final RegularIndicesList J,
                               final InfiniteIndices N) {
        if (L == null || R == null || J == null || N == null) {
            throw new IllegalArgumentException("The indices cannot be null.");
        }
        this.R = R;
        this.L = L;
        this.J = J;
        this.N = N;
    }

    /**
     * Sums the Jordan codimensions of J (for the given strata) and N, the singular codimensions,
     * and a coupling term. The coupling term is the regular part size of J plus the total block
     * size of N, multiplied by the singular row count. For example, a regular part of 3, N blocks
     * totalling 2, R with 1 row and L with 2 rows give (3+2)*(1+2)=15. The parameter "d" is read
     * only when L exists; its value minus one is passed to the R–L interaction term.
     */
    public int cod(final Strata strata,
                   final SizeParameters sizeParams) {
        if (L.exists()) {
            return this.J.codJordan(strata)
                   + this.N.codJordan()
                   + this.R.codSingular()
                   + this.L.codSingular()
                   + this.R.codSingularInteraction(this.L, sizeParams.getParameter("d").getValue() - 1)
                   + (this.J.sizeOfRegularPart() + this.N.totalBlockSize())
                   * (this.R.getRows() + this.L.getRows());
        } else {
            // Without L, only R's singular codimension and R's rows enter the sum.
            return this.J.codJordan(strata)
                   + this.N.codJordan()
                   + this.R.codSingular()
                   + (this.J.sizeOfRegularPart() + this.N.totalBlockSize())
                   * this.R.getRows();
        }
    }

    /**
     * Compares lexicographically in the order R, L, N, J; the first nonzero group comparison
     * decides. Any other Structure type is rejected with StructureCastException.
     */
    public int compareTo(final Structure<?> structure) throws StructureCastException {
        if (structure instanceof MatrixPolyStructure) {
            int difference = this.R.compareTo(((MatrixPolyStructure) structure).R);
            if (difference == 0) {
                difference = this.L.compareTo(((MatrixPolyStructure) structure).L);
                if (difference == 0) {
                    difference = this.N.compareTo(((MatrixPolyStructure) structure).N);
                    if (difference == 0) {
                        difference = this.J.compareTo(((MatrixPolyStructure) structure).J);
                    }
                }
            }
            return difference;
        } else {
            throw new StructureCastException("The structure objects are not of the same type.");
        }
    }

    /**
     * The argument is cast without a check. The differences are taken group by group, and the
     * first and second halves of each pair form the two result structures.
     */
    public StructurePair<MatrixPolyStructure> differ(final Strata strata,
                                                     final Structure<MatrixPolyStructure> structure) {
        final Pair<RegularIndicesList> diffJ =
                this.J.differ(strata, ((MatrixPolyStructure) structure).J);
        final Pair<SingularIndices> diffR =
                this.R.differ(strata, ((MatrixPolyStructure) structure).R);
        final Pair<InfiniteIndices> diffN =
                this.N.differ(strata, ((MatrixPolyStructure) structure).N);
        // The result keeps an L group only when this instance has one; otherwise it uses the
        // constructor without an L argument.
        if (L.exists()) {
            final Pair<SingularIndices> diffL =
                    this.L.differ(strata, ((MatrixPolyStructure) structure).L);
            return new StructurePair<>(new MatrixPolyStructure(diffR.first, diffL.first, diffJ.first, diffN.first),
                                       new MatrixPolyStructure(diffR.second, diffL.second, diffJ.second, diffN.second));
        } else {
            return new StructurePair<>(new MatrixPolyStructure(diffR.first, diffJ.first, diffN.first),
                                       new MatrixPolyStructure(diffR.second, diffJ.second, diffN.second));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equals;

        // L takes part in the comparison only when this instance's L exists.
        if (this.L.exists()) {
            equals = obj instanceof MatrixPolyStructure
                     && this.R.equals(((MatrixPolyStructure) obj).R)
                     && this.L.equals(((MatrixPolyStructure) obj).L)
                     && this.J.equals(((MatrixPolyStructure) obj).J)
                     && this.N.equals(((MatrixPolyStructure) obj).N);
        } else {
            equals = obj instanceof MatrixPolyStructure
                     && this.R.equals(((MatrixPolyStructure) obj).R)
                     && this.J.equals(((MatrixPolyStructure) obj).J)
                     && this.N.equals(((MatrixPolyStructure) obj).N);
        }

        return equals;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public BlockParameters getBlockParameters() {
        if (this.L.exists()) {
            return new BlockParameters(new BlockType[]{BlockType.R,
                                                       BlockType.L,
                                                       BlockType.J,
                                                       BlockType.N});
        } else {
            // Uses R's actual type, so a structure holding type-L indices in R lists L first.
            return new BlockParameters(new BlockType[]{this.R.getType(),
                                                       BlockType.J,
                                                       BlockType.N});
        }
    }

    @Override
    public BlockIndices<?> getIndices(final BlockType type) {
        // Because R can hold either singular type, a request for type R or type L returns
        // whichever field currently matches. Any other type, J included, yields null; regular
        // indices come from getRegularIndices.
        switch (type) {
            case R: {
                return this.R.getType() == BlockType.R ? this.R : this.L;
            }
            case L: {
                return this.R.getType() == BlockType.L ? this.R : this.L;
            }
            case N: {
                return this.N;
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public RegularIndicesList getRegularIndices() {
        return this.J;
    }

    /**
     * Returns L when the expander case stored type-L indices in R.
     */
    public BlockType getType() {
        return this.R.getType();
    }

    @Override
    public int hashCode() {
        // L is left out, so structures that equals treats as equal without comparing L still hash
        // alike.
        return this.R.hashCode()
               ^ this.J.hashCode()
               ^ this.N.hashCode();
    }

    public boolean isPolynomial() {
        return true;
    }

    /**
     * The numerator is a sum of block dimensions, and it is cast to double before the division.
     * For example, J with m=2, N with m=1, and R of type L with n=3, divided by n=4, give
     * (2+1+3)/4 = 1.5.
     */
    public double nrank(final int n) {
        if (L.exists()) {
            // When L exists, L contributes its n dimension while the other groups contribute m.
            return (double) (this.J.getSize().getm()
                             + this.N.getSize().getm()
                             + this.R.getSize().getm()
                             + this.L.getSize().getn()) / n;
        } else {
            return (double) (this.J.getSize().getm()
                             + this.N.getSize().getm()
                             + (this.R.getType() == BlockType.R ? this.R.getSize().getm() : this.R.getSize().getn())) / n;
        }
    }

    @Override
    public MatrixPolyStructure parseXMLNode(final Element structureNode,
                                            final SGXGraphReader reader)
            throws SGXException {

        // J is emptied first so the list ends up holding only the groups parsed from this node. R
        // and J are required: any SGXException raised while reading them propagates.
        this.J.clear();
        this.R.parseXMLNode(reader.getElement(structureNode,
                                              this.R.getXMLNodeName()),
                            reader);
        this.J.parseXMLNode(reader.getElement(structureNode,
                                              this.J.getXMLNodeName()),
                            reader);

        // N and L are optional. An SGXException whose message starts with "Missing tag" empties
        // the group, and any other SGXException is rethrown.
        try {
            this.N.parseXMLNode(reader.getElement(structureNode,
                                                  this.N.getXMLNodeName()),
                                reader);
        } catch (final SGXException e) {
            if (e.getMessage().startsWith("Missing tag")) {
                this.N.clear();
            } else {
                throw e;
            }
        }

        // L comes last, so when its tag is missing the other groups have already been overwritten.
        try {
            this.L.parseXMLNode(reader.getElement(structureNode,
                                                  this.L.getXMLNodeName()),
                                reader);
        } catch (final SGXException e) {
            if (e.getMessage().startsWith("Missing tag")) {
                this.L.clear();
            } else {
                throw e;
            }
        }

        return this;
    }


    /**
     * Groups are added in the order R, L, J, N, and L is skipped when it does not exist.
     */
    public MatrixSize size() {
        final MatrixSize size = new MatrixSize();
        if (this.L.exists()) {
            size.add(this.R.getSize());
            size.add(this.L.getSize());
            size.add(this.J.getSize());
            size.add(this.N.getSize());
        } else {
            size.add(this.R.getSize());
            size.add(this.J.getSize());
            size.add(this.N.getSize());
        }
        return size;
    }

    /**
     * Unlike size(), this always includes L. Both singular groups are enlarged at ORBIT strata by
     * "isigma" (for R) and "csigma" (for L) before their sizes are added, so both parameters must
     * be present.
     */
    public MatrixSize size(final SizeParameters sizeParams) {
        final MatrixSize s = new MatrixSize();
        final int inceasedRSigma =
                sizeParams.getParameter("isigma").getValue();
        final int increasedLSigma =
                sizeParams.getParameter("csigma").getValue();
        s.add(this.R.increaseSizes(Strata.ORBIT, inceasedRSigma).getSize());
        s.add(this.L.increaseSizes(Strata.ORBIT, increasedLSigma).getSize());
        s.add(this.J.getSize());
        s.add(this.N.getSize());
        return s;
    }

    public Text toMathString(final Charset set,
                             final Notation notation,
                             final ParamNotation params) {
        Boolean polynomial = false;
        final Text r;
        final Text l;
        final Text n;
        final Text j;
        int sigmaR;
        int sigmaL;

        // Merge all the blocks (sigmas have to be adjusted)
        n = this.N.toMathString(set, notation);
        j = this.J.toMathString(set, notation, params);

        // The sigmas apply only when the modifier has at least three colon-separated parts and L
        // exists. Otherwise R and L are formatted unchanged. For a modifier such as "K:1:2", R is
        // increased by 1 and L by 2; a non-integer part makes Integer.parseInt throw
        // NumberFormatException.
        if (notation.getCustomModifier() != null) {
            final String[] split = notation.getCustomModifier().split(":");
            // The custom modifier has the form "<kind>:<sigmaR>:<sigmaL>"; for
            // any kind other than "Polynomial" the sigmas are applied to the
            // singular indices before formatting.
            if (split.length >= 3 && this.L.exists()) {
                switch (split[0]) {
                    case "Polynomial": {
                        r = this.R.toMathString(set, notation);
                        l = this.L.toMathString(set, notation);
                        // Separate the blocks with commas instead of direct sums
                        polynomial = true;
                        break;
                    }
                    default: {
                        // Obtain the sigma values from the custom modifier.
                        sigmaR = Integer.parseInt(split[1]);
                        sigmaL = Integer.parseInt(split[2]);
                        // Set the r and l singular indices.
                        r = this.R.increaseSizes(Strata.ORBIT, sigmaR).toMathString(set, notation);
                        l = this.L.increaseSizes(Strata.ORBIT, sigmaL).toMathString(set, notation);
                    }
                }
            } else {
                r = this.R.toMathString(set, notation);
                l = this.L.toMathString(set, notation);
            }
        } else {
            r = this.R.toMathString(set, notation);
            l = this.L.toMathString(set, notation);
        }
        // Declare result
        final Text result =
                new Text(r.words() + l.words() + j.words() + n.words());
        // The separator is chosen only for CANONICAL notation: commas for the "Polynomial" kind
        // and direct sums otherwise. Other notations keep the Text default.
        if (notation == Notation.CANONICAL) {
            if (polynomial) {
                result.setWordSeparator(Text.Separator.COMMA);
            } else {
                result.setWordSeparator(Text.Separator.OPLUS);
            }
        }
        // The output order is R, L, J, N, which differs from the R, L, N, J order used by
        // compareTo.
        result.append(r);
        result.append(l);
        result.append(j);
        result.append(n);
        return result.trim();
    }

    public Element toXMLNode(final SGXGraphWriter writer) {
        // The L child is omitted when L does not exist; parseXMLNode handles that missing tag by
        // emptying L.
        final Element structureNode = writer.createElement(this);
        // Right singular block (appended no matter what)
        structureNode.appendChild(this.R.toXMLNode(writer));
        // Left singular block (if it exists)
        if (this.L.exists()) {
            structureNode.appendChild(this.L.toXMLNode(writer));
        }
        // Regular blocks
        structureNode.appendChild(this.J.toXMLNode(writer));
        // Infinite blocks
        structureNode.appendChild(this.N.toXMLNode(writer));

        return structureNode;
    }

    /**
     * The array has one slot each for R, L and N plus one per regular group. L always takes slot
     * 1, even when it does not exist. For example, two regular groups give length 5, with J in
     * slots 2 and 3 and N in slot 4.
     */
    public Object[] weyrBlocks() {
        final Object[] weyrBlocks = new Object[3 + this.J.size()];

        weyrBlocks[0] = this.R.getWeyrBlocks();
        weyrBlocks[1] = this.L.getWeyrBlocks();

        int i = 2;
        for (final RegularIndices indices : this.J) {
            weyrBlocks[i++] = indices.getWeyrBlocks();
        }

        weyrBlocks[i] = this.N.getWeyrBlocks();

        return weyrBlocks;
    }
}
