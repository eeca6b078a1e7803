package se.melsanor.stratigraph.core.structure;

import static java.lang.Integer.parseInt;
import static java.lang.System.arraycopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Text;

/*
 * Base class for block indices that are stored as a decreasing coin table.
 */
public abstract class BlockIndices<T extends BlockIndices<T>> implements SGXGraphNode<BlockIndices<T>>,
  Comparable<T> {

  int coinTable[];
  private final boolean exists;

  /**
   * Builds the conjugate of a decreasing coin table, offset by X. Column i (counted from one) adds
   * blocks[i-1] - blocks[i] entries equal to i + X, scanning from the last column back. Example:
   * {3, 1} with X = 0 gives {2, 1, 1}. The result has length blocks[0], and an empty input gives
   * an empty result.
   */
  protected static final int[] segreBlocks(int blocks[], int X) {
    final int l1 = blocks.length;
    final int l2 = l1 > 0 ? blocks[0] : 0;
    int ret[] = new int[l2];

    for (int j = 0, i = l1, t = 0; j < l2 && i > 0; i--) {
      for (int al = blocks[i - 1] - t; al > 0; al--) {
        ret[j++] = i + X;
      }
      t = blocks[i - 1];
    }
    return ret;
  }

  /* Private helper method. Recursively moves one column at a time from r into i and adds each resulting
   * pair to the collection. */
  private static final <T extends BlockIndices<T>> void splitTable(Collection<Pair<T>> collection, T i,
    T r, Strata str) {

    int k = r.coinTable.length;

    for (int j = 0; j < k; j++) {
      // Skips a column whose height equals the previous one, since moving it again would give the
      // same pair. Also skips a column taller than the last column of i, because appending it
      // would break i's decreasing order.
      if ((j > 0 && r.coinTable[j - 1] == r.coinTable[j])
        || !(i.coinTable[i.coinTable.length - 1] >= r.coinTable[j])) {
        continue;
      }
      @SuppressWarnings("unchecked")
      T ri = i.addToTable(str, r.coinTable[j]);

      @SuppressWarnings("unchecked")
      T rr = r.subFromTable(str, j);

      collection.add(new Pair<>(ri, rr));
      // Recurses only while rr keeps at least two columns; a single column cannot be split
      // further.
      if (r.coinTable.length > 2) {
        splitTable(collection, ri, rr, str);
      }
    }
  }

  /* Constructs an empty but existing block indices. */
  public BlockIndices() {
    // Varargs with a single zero yields an existing instance with an empty table, unlike a null
    // table.
    this(0);
  }

  /* Constructs a BlockIndices from given partition table. */
  public BlockIndices(int... table) throws BlockIndicesException {
    if (table == null) {
      exists = false;
      coinTable = new int[0];
    } else {
      exists = true;
      // Zeros are allowed only as a trailing run: after a zero, bs becomes 0, so any later
      // positive entry throws. Only the c positive entries are kept, so {3, 1, 0, 0} is stored as
      // {3, 1}.
      int bs = Integer.MAX_VALUE, c = 0;
      for (int i : table) {
        if (i < 0) {
          throw new BlockIndicesException("Illegal value (" + i + ")");
        }
        if (i > bs) {
          throw new BlockIndicesException(
            "Illegal coin table. The indices are not monotonic decreasing");
        }
        if (i > 0) {
          c++;
          bs = i;
        } else {
          bs = 0;
        }
      }
      coinTable = new int[c];
      arraycopy(table, 0, coinTable, 0, c);
    }
  }

  /* Returns a BlockIndices identical to this but with a column of size one appended. The argument str is the
   * strata for the created BlockIndices instance. */
  public final T addLastIndex(Strata str) {
    return addLastIndex(str, 1);
  }

  /* Same as #AddLastIndex() but num columns of size one are appended instead. */
  public final T addLastIndex(Strata str, int num) {
    int table[] = new int[coinTable.length + num];
    arraycopy(coinTable, 0, table, 0, coinTable.length);
    for (int i = coinTable.length; i < coinTable.length + num; i++) {
      table[i] = 1;
    }
    return newInstance(table, str);
  }

  /* Private helper method. Returns a newly instantiated object of the same (sub)type as this, where value is
   * inserted into the coin table so that the table stays decreasing. */
  final T addToTable(Strata str, int value) {
    assert (value >= 1);
    int pos, cnt;
    // Finds the last entry not smaller than value. Value is inserted right after it, behind any
    // equal entries, so the table stays decreasing.
    for (pos = coinTable.length; pos > 0; pos--) {
      cnt = coinTable[pos - 1];
      if (cnt >= value) {
        break;
      }
    }

    cnt = coinTable.length + 1;
    int table[] = new int[cnt];
    arraycopy(coinTable, 0, table, 0, pos);
    table[pos] = value;
    arraycopy(coinTable, pos, table, pos + 1, coinTable.length - pos);

    return newInstance(table, str);
  }

  /* Returns true if the Weyr graph can be further split. */
  public final boolean canSplit() {
    return coinTable.length > 1;
  }

  /* Clears the coin table. Note that this method does not affect #Exists(). */
  public void clear() {
    coinTable = new int[0];
  }

  public abstract T clone();

  public int compareTo(T o) {
    int[] l1 = coinTable, l2 = o.coinTable;
    // A longer table always compares greater. Tables of equal length are decided by the first
    // difference counted from the last column, so {3, 1} is less than {2, 2}.
    int ret = l1.length > l2.length ? 1 : (l1.length < l2.length ? -1 : 0);
    for (int i = l1.length - 1; ret == 0 && i >= 0; i--) {
      if (l1[i] > l2[i]) {
        ret = 1;
      } else if (l1[i] < l2[i]) {
        ret = -1;
      }
    }

    return ret;
  }

  /* Helper method. Returns a copy of the coin table extended by plus zero entries. */
  protected final int[] copyTable(int plus) {
    // The extra plus entries are zero by Java array default.
    int[] table;
    table = new int[coinTable.length + plus];
    arraycopy(coinTable, 0, table, 0, coinTable.length);
    return table;
  }

  /* Returns a BlockIndices identical to this but where all ones are removed and the remaining indices are
   * decreased by one. The argument str is the strata for the created BlockIndices instance. */
  public final T decreaseIndices(Strata str) {
    // Because the table is decreasing, all ones sit at the tail, so copying the first len entries
    // drops exactly them. Example: {3, 2, 1, 1} becomes {2, 1}.
    int len = coinTable.length;
    for (int i : coinTable) {
      if (i == 1) {
        len--;
      }
    }
    int table[] = new int[len];
    arraycopy(coinTable, 0, table, 0, len);
    for (int i = 0; i < table.length; i++) {
      table[i]--;
    }
    return newInstance(table, str);
  }

  /* Returns a pair of block indices that represent the positive and negative differences between this block
   * index and i. The strata str is used for the new block indices. */
  public final Pair<T> differ(Strata str, T i) {
    if (this.isEmpty() && i.isEmpty()) {
      return new Pair<>(newInstance(new int[0], str), newInstance(new int[0], str));
    }

    final int
      i1 = this.coinTable.length,
      i2 = i.coinTable.length,
      len1 = i1 > i2 ? i1 : i2;

    // The extra trailing zero lets table1[j + 1] be read for every j below len1.
    int table1[] = new int[len1 + 1];

    for (int j = 0; j <= len1; j++) {
      if (j < i1 && j < i2) {
        table1[j] = this.coinTable[j] - i.coinTable[j];
      } else if (j < i1) {
        table1[j] = this.coinTable[j];
      } else if (j < i2) {
        table1[j] = -i.coinTable[j];
      } else {
        table1[j] = 0;
      }
    }

    final int table[][] = new int[][] { new int[len1], new int[len1] };
    // Scanning from the right, the rises between adjacent differences add into p and the falls add
    // into n. Both only grow, so both tables are non-increasing. Example: {3, 1} against {2, 2}
    // gives differences {1, -1, 0} and tables {2, 0} and {1, 1}.
    for (int s, p = 0, n = 0, j = len1 - 1; j >= 0; j--) {
      s = table1[j] - table1[j + 1];
      if (s > 0) {
        p += s;
      } else if (s < 0) {
        n -= s;
      }
      table[0][j] = p;
      table[1][j] = n;
    }
    return new Pair<>(newInstance(table[0], str), newInstance(table[1], str));
  }

  /* Tells whether o is block indices of the same class with the same coin table. */
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass()
      && Arrays.equals(coinTable, ((BlockIndices<?>) o).coinTable);
  }

  /* Returns false if this was constructed from a null table, true otherwise. */
  public boolean exists() {
    return exists;
  }

  /* Releases the coin table. */
  protected void finalize() throws Throwable {
    this.coinTable = null;
    super.finalize();
  }

  /* Returns the number of columns. In other words this gives the length of the coin table. */
  public final int getColumns() {
    return coinTable.length;
  }

  /* Returns the number of rows, i.e., the largest part of the coin table. */
  public final int getRows() {
    // Row count is the first column because the table is decreasing.
    return coinTable.length > 0 ? coinTable[0] : 0;
  }

  /* Returns the number of rows for the i'th column in the coin table. */
  public final int getRows(int i) {
    // Any index outside the table gives 0 rather than throwing.
    return i < 0 || i >= coinTable.length ? 0 : (coinTable.length > 0 ? coinTable[i] : 0);
  }

  /* Returns the Segre blocks in an array So that the i'th Segre block can be found at position i - 1. Hence,
   * the blocks are indexed from one. */
  public abstract int[] getSegreBlocks(int X);

  public abstract int[] getSegreBlocks();

  /* Returns a size instance corresponding to this indices. */
  public abstract MatrixSize getSize();

  /* Returns a Weyr block array shifted by shift positions. For a positive shift the leading positions are
   * filled with the first block; for a negative shift the leading blocks are dropped. */
  public int[] getWeyrBlocks(final int shift) {
    // shift must be at least -length. Example: {3, 1} with shift 2 gives {3, 3, 3, 1}, and with
    // shift -1 gives {1}.
    if (coinTable.length == 0 || shift == -coinTable.length) {
      return new int[0];
    }

    assert shift > -coinTable.length;

    final int table[] = new int[coinTable.length + shift];

    if (shift >= 0) {
      arraycopy(coinTable, 0, table, shift, coinTable.length);
      for (int i = 0, first = coinTable[0]; i < shift; i++) {
        table[i] = first;
      }
    } else {
      arraycopy(coinTable, -shift, table, 0, table.length);
    }
    return table;
  }

  /* Returns an array with the blocks that are found in the coin table (i.e. the Weyr indices).
   * So that the i'th block is found at position i - 1 and hence the first block starts at one. */
  public final int[] getWeyrBlocks() {
    return copyTable(0);
  }

  public int hashCode() {
    int h = 0;
    // The null check covers a table released by finalize. Since * binds tighter than ^, each term
    // is (entry * 23) ^ i. Example: {3, 1} gives 68 + 21 = 89.
    for (int i = 1; coinTable != null && i <= coinTable.length; i++) {
      h += coinTable[i - 1] * 23 ^ i;
    }
    // The subclass supplement keeps equal tables of different subclasses from sharing a hash.
    return h ^ hashCodeSupplement();
  }

  /* This method must be implemented, so we get a class hash code, which distinguish two BlockIndices
   * classes, such that a coin table may equal that of a BlockIndices from another subclass, but still
   * not be considered equal. */
  protected abstract int hashCodeSupplement();

  /* Tells whether a block can be shifted left. Returns false if this does not exist. Parameter useShape
   * indicates whether the first column is used as the bound (false) or no bound is applied (true). */
  public final boolean hasMinLeftShifts(boolean useShape) {
    return exists ? hasMinLeftShifts(useShape, 0) : false;
  }

  /* Same as #hasMinLeftShifts(boolean) but a Weyr block of size w to the left of the first block is used to
   * check if this Weyr block may be shifted right. */
  public final boolean hasMinLeftShifts(boolean useShape, int w) {
    boolean ret = false;
    // At least two columns are needed. Without useShape the bound is the first column's height.
    // Otherwise a non-positive w always allows a shift.
    if (coinTable.length > 1) {
      if (!useShape) {
        w = coinTable[0];
      }
      if (w <= 0) {
        ret = true;
      } else {
        for (int i = 0; !ret && i < coinTable.length - 1; i++) {
          if (coinTable[i] < w && coinTable[i + 1] > 0) {
            ret = true;
          }
        }
      }
    }
    return ret;
  }

  /* Tells whether this Weyr block has any possible right shifts (either up or down). Parameter useShape
   * is used to indicate whether also shifts on the left column should be considered. */
  public final boolean hasMinRightShifts(boolean useShape) {
    boolean ret = false;
    if (this.coinTable.length > 0) {
      if (useShape) {
        // With useShape the first column must be taller than one; otherwise the second column must
        // be, and it must exist.
        ret = coinTable[0] > 1;
      } else if (!useShape && coinTable.length > 1) {
        ret = coinTable[1] > 1;
      }
    }

    return ret;
  }

  /* Returns a BlockIndices identical to this but the indices are increased to be the size of num. The strata str
   * is used for the returned block indices. */
  public final T increaseIndices(Strata str, int num) throws BlockIndicesException {
    // num must be at least the column count. Existing columns grow by one and new columns become
    // one, so {2, 1} with num 3 gives {3, 2, 1}.
    if (num < coinTable.length) {
      throw new BlockIndicesException("The number of coins to be added is fewer than the "
        + "number of columns in the coin table.");
    }

    if (num == 0) {
      return this.clone();
    }

    int table[] = new int[num];
    arraycopy(coinTable, 0, table, 0, coinTable.length);
    for (int i = 0; i < num; i++) {
      table[i]++;
    }

    return newInstance(table, str);
  }

  /* Adds numLeft columns, each as high as the first column, to the left of this indices. The strata
   * str is used for the returned block indices. */
  public final T increaseSizes(Strata str, int numLeft) {
    if (numLeft == 0) {
      return this.clone();
    }

    // New columns copy the current first column's height, so {2, 1} with numLeft 2 gives {2, 2, 2,
    // 1}.
    int
      len = coinTable.length + numLeft,
      r = getRows();

    int table[] = new int[len];
    if (coinTable.length > 0) {
      arraycopy(coinTable, 0, table, numLeft, coinTable.length);
    }
    for (int i = 0; i < numLeft; i++) {
      table[i] = r;
    }

    return newInstance(table, str);
  }

  /* Tells whether there are any coins left in the block indices. */
  public boolean isEmpty() {
    return coinTable.length == 0;
  }

  /* Tells whether the last index in the coin table is one. */
  public final boolean isLastIndexOne() {
    return coinTable.length > 0 && coinTable[coinTable.length - 1] == 1;
  }

  /* Merges a partition table with this block indices. The strata str is used for the returned block indices. */
  public final T merge(Strata str, int table[]) {
    final int
      l1 = coinTable.length,
      l2 = table.length;

    // Merges two decreasing sequences into one, as in merge sort. An exhausted side reads as 0,
    // and ties take the entry from table first. Example: {3, 1} merged with {2, 2} gives {3, 2, 2,
    // 1}.
    int pa[] = new int[l1 + l2], p1 = 0, p2 = 0, c1 = l1 > 0 ? coinTable[0] : 0, c2 = l2 > 0 ? table[0] : 0;
    for (int i = 0; i < l1 + l2; i++) {
      if (c1 > c2) {
        pa[i] = c1;
        if (++p1 < l1) {
          c1 = coinTable[p1];
        } else {
          c1 = 0;
        }
      } else {
        pa[i] = c2;
        if (++p2 < l2) {
          c2 = table[p2];
        } else {
          c2 = 0;
        }
      }
    }
    return newInstance(pa, str);
  }

  /* Same as #Merge(int[]) but with a block indices. */
  public final T merge(Strata str, T indices) {
    return merge(str, indices.coinTable);
  }

  /* Delegated to the extended #MinLeftShifts(int, int). */
  public final Iterable<T> minLeftShifts(Strata str, int W) throws BlockIndicesException {
    return minLeftShifts(str, W, -1);
  }

  /* Returns the block indices obtained by moving one coin to the left, starting at column W. If len is
   * non-negative it bounds the height a coin may be moved to. The strata str is used for the returned
   * block indices. */
  public final Iterable<T> minLeftShifts(Strata str, int W, int len) throws BlockIndicesException {
    assert W >= 0 && len >= -1;

    Collection<T> c = new LinkedList<>();
    // Needs a column after W to take a coin from, so fewer than W + 2 columns gives no shifts.
    if (coinTable.length == 0 || W > coinTable.length - 2) {
      return c;
    }

    // dm is the highest column W may reach while staying no taller than the column to its left; a
    // non-negative len lowers it further.
    int
      dm = W == 0 ? coinTable[0] + 1 : Math.min(coinTable[W - 1], coinTable[W] + 1),
      gt = len >= 0 ? Math.min(len, dm) : dm;

    int
      a = W,
      y2 = coinTable[a],
      y1 = coinTable[a + 1],
      pu[], pw;

    for (int i = a + 1; i < coinTable.length; y2 = y1, y1 = pw, i++) {
      // pw is the next column's height, or 0 past the end. Requiring pw < y1 keeps column i no
      // lower than its right neighbour after losing a coin.
      pw = coinTable.length > i + 1 ? coinTable[i + 1] : 0;

      if (pw < y1 && y2 < gt && (a == i - 1 || gt == y1 + 1)) {
        pu = copyTable(0);
        pu[i] -= 1;
        pu[a] += 1;
        c.add(newInstance(pu, str));
      }
      // Once a column lower than the bound and lower than column a is met, later coins target that
      // column instead, with the bound set one above its height.
      if (y1 < gt && coinTable[a] > y1) {
        gt = y1 + 1; // New greatest value is smaller
        a = i; // Coins are now moved to this column
      }
    }
    return c;
  }

  /* This method extracts right-shifted Weyr Indices from this one, puts them in a collection, and returns them. */
  public final Iterable<T> minRightShifts(Strata str, int W) throws BlockIndicesException {
    assert W >= 0;

    Collection<T> c = new LinkedList<>();
    // W must be below the column count, otherwise no shifts are returned.
    if (coinTable.length == 0 || W > coinTable.length - 1) {
      return c;
    }

    int
      sh = 1,
      tmpp = coinTable.length + 1,
      tmp = tmpp,
      sp = coinTable.length,
      x, nw = 0,
      gt = 1,
      y1, y2;

    for (y1 = 0, y2 = coinTable[sp - 1], x = sp; x > W; y1 = y2, y2 = nw, x--) {
      // The first column has no left neighbour, so nw is taken one above its own height.
      nw = x > 1 ? coinTable[x - 2] : coinTable[x - 1] + 1;

      if (tmpp == x + 1 && gt < y2 || gt == y2 - 1 && y1 < y2) {
        // When tmpp lies past the last column, the copy is widened by one and the coin lands in a
        // new column of height one.
        int[] pu = copyTable(tmpp > coinTable.length ? 1 : 0);
        pu[x - 1] -= 1;
        pu[tmpp - 1] = tmpp > coinTable.length ? 1 : pu[tmpp - 1] + 1;
        c.add(newInstance(pu, str));
      }
      if (nw > gt + 1 && nw > y2 && sh < nw - 1 && tmp > x) {
        gt = y2 + 1;
        tmpp = x;
        tmp = tmpp;
        sh = gt;
      } else if (nw > gt + 1 && nw > y2) {
        gt = sh; // Restore the saved bound
        tmpp = tmp; // Restore the saved position
      } else if (nw > y2) {
        tmp = x; // Remember this position
        sh = coinTable[x - 1] + 1;
      }
    }
    return c;
  }

  /* Parses an XML node element and sets the coin table from the indices attribute. */
  public BlockIndices<T> parseXMLNode(Element element, SGXGraphReader reader) throws SGXException {
    String s = element.getAttribute("indices");
    // Expects the bracketed form written by toXMLNode, such as "[3, 1]". Empty pieces are dropped
    // so "[]" gives an empty table, and a non-numeric piece makes parseInt throw
    // NumberFormatException.
    String arr[] = s.substring(1, s.length() - 1).split(",\\s*");
    ArrayList<String> l = new ArrayList<>(arr.length);
    for (String a : arr) {
      if (a.length() > 0) {
        l.add(a);
      }
    }
    int[] table = new int[l.size()];
    int i = 0;
    for (String a : l) {
      table[i++] = parseInt(a);
    }
    // The parsed table is taken as is, and the exists flag keeps its value.
    coinTable = table;

    return this;
  }

  /* Removes the right most column from the block indices that must be equal to one. The strata str is used for
   * the returned block indices. */
  public final T removeLastIndex(Strata str) {
    if (coinTable.length == 0 || coinTable[coinTable.length - 1] != 1) {
      throw new BlockIndicesException("Coin table must be non-empty and last index must be one.");
    }

    int table[] = new int[coinTable.length - 1];
    arraycopy(coinTable, 0, table, 0, coinTable.length - 1);

    return newInstance(table, str);
  }

  /* Returns a set of pairs of block indices computed from splitting this one. The str is used for the returned
   * pairs if any. */
  public final Iterable<Pair<T>> split(Strata str) throws BlockIndicesException {
    Collection<Pair<T>> trees = new LinkedList<>();

    if (coinTable.length == 0) {
      return trees;
    }
    // The first pair puts the first column alone against the rest; it is added only when the rest
    // is non-empty.
    T i = newInstance(new int[]{coinTable[0]}, str);
    T r = subFromTable(str, 0);
    if (r.coinTable.length > 0) {
      trees.add(new Pair<>(i, r));
    }
    if (r.coinTable.length > 1) {
      splitTable(trees, i, r, str);
    }
    return trees;
  }

  final T subFromTable(Strata str, int pos) {
    assert pos >= 0 && pos <= coinTable.length - 1;

    int cnt = coinTable.length - 1,
      table[] = new int[cnt];

    arraycopy(coinTable, 0, table, 0, pos);
    // pos must be a valid index; the result has one column fewer.
    arraycopy(coinTable, pos + 1, table, pos, coinTable.length - pos - 1);

    return newInstance(table, str);
  }

  /* Text representations of this for the respective notations, using the character set cs. */
  protected abstract Text parseBlkstr(Charset cs);

  protected abstract Text parseInvariants(Charset cs);

  protected abstract Text parseWeyr(Charset cs);

  /* Returns this as a text. The cs argument is used for the character symbols that are used for representing the
   * Weyr blocks or Segre indices. */
  protected abstract Text parseSegre(Charset cs);

  /* Returns a Text instance with the mathematical representation of the Block Indices with
   * the given notation and character set. */
  public Text toMathString(Charset cs, Notation notation) {
    switch (notation) {
      case CANONICAL:
        return parseBlkstr(cs);
      case INVARIANTS:
        return parseInvariants(cs);
      case WEYR:
        return parseWeyr(cs);
      case SEGRE:
        return parseSegre(cs);
      // Notations without a case give an empty text.
      default:
        return new Text();
    }
  }

  public Text toMathString(Charset cs, Notation no, ParamNotation pno) {
    // The parameter notation does not affect the result.
    return toMathString(cs, no);
  }

  /* Creates an element from this and we extend with an attribute indices that is set to the coin table. */
  public Element toXMLNode(SGXGraphWriter writer) {
    Element element = writer.createElement(this);
    // Written in the bracketed form that parseXMLNode reads back.
    element.setAttribute("indices", Arrays.toString(getWeyrBlocks()));
    return element;
  }

  /* Returns a BlockIndices instance of the same type as this bundled with the given coin table, and
   * the given strata. */
  protected abstract T newInstance(int[] table, Strata strata, BlockIndices<?> indices);

  protected abstract T newInstance(int[] table, Strata strata);
}
