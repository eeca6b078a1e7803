package se.melsanor.stratigraph.core.structure;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;

import se.melsanor.stratigraph.core.datatype.Notation;
import se.melsanor.stratigraph.core.datatype.ParamNotation;
import se.melsanor.stratigraph.core.sgx.SGXException;
import se.melsanor.stratigraph.core.sgx.SGXGraphNode;
import se.melsanor.stratigraph.core.sgx.SGXGraphReader;
import se.melsanor.stratigraph.core.sgx.SGXGraphWriter;
import se.melsanor.stratigraph.core.util.Charset;
import se.melsanor.stratigraph.core.util.Eigenvalue;
import se.melsanor.stratigraph.core.util.Pair;
import se.melsanor.stratigraph.core.util.Text;

/**
 * Class for representing a sequence of regular Jordan blocks (maybe empty).
 *
 */
public final class RegularIndicesList extends AbstractCollection<RegularIndices>
   implements Comparable<RegularIndicesList>, SGXGraphNode<RegularIndicesList>
{
  /** The ID.*/
  private static final long serialVersionUID = 3258129150438355249L;

  /** The regular Jordan blocks. Sorted in decreasing order.*/
  private RegularIndices[] lst;

  /** The number of regular Jordan blocks.*/
  private int size;

  /**
   * Copies a sequence of Jordan blocks to another.
   * 
   * @param desc
   *   The sequence to copy from.
   * @param asc
   *   The sequence to copy to.
   * @param srcPos
   *   An offset.
   * @param destPos
   *   An offset.
   * @param length
   *   The number of blocks to copy.
   */
  private static void arraycopy(Strata str, RegularIndices[] desc, int srcPos,
                                RegularIndices[] asc, int destPos, int length)
  {
    int i;
    RegularIndices tmp;
    i = 0;
    while (i < length)
    {
      // Every block is cloned for the stratum, so the two arrays share no block objects.
      tmp = (desc[srcPos+i]).clone(str);
      asc[destPos+i] = tmp;
      i++;
    }
  }
  
  /**
   * Constructs an empty sequence.
   */
  public RegularIndicesList()
  {
    this(0);
  }
  
  /**
   * Constructs an empty sequence with a certain capacity.
   */
  public RegularIndicesList(int capacity)
  {  
    // A capacity of 0 is allowed; the first add grows the array.
    lst = new RegularIndices[capacity];
    size = 0;   
  }

  /**
   * Copy constructor.
   * 
   * @param reg
   *   The sequence to copy.
   * @param str
   *   The stratum.
   */
  public RegularIndicesList(RegularIndicesList reg, Strata str)
  {
    size = reg.size;
    // The array is sized exactly to the block count, so the next add has to grow it.
    lst = new RegularIndices[reg.size];
    arraycopy(str, reg.lst, 0, lst, 0, reg.size);
  }
  
  /**
   * Constructs a sequence consisting of one regular Jordan block.
   * 
   * @param regInd
   *   The regular "block".
   */
  public RegularIndicesList(RegularIndices regInd)
  {
    size = 1;
    lst = new RegularIndices[1];
    // This constructor bypasses add, so the null and zero-column checks and the sorting do not
    // run. The block is stored as given.
    lst[0] = regInd;
  }
  
  /**
   * Adds a regular Jordan block to the sequence. The resulting sequence will
   * be sorted in decreasing order. Note, however, that trailing regular Jordan
   * blocks of zero size are ignored. The returned value indicates whether the
   * regular Jordan block was actually added. 
   * 
   * @param regInd
   *   The regular Jordan block to add.
   * @return
   *   Whether the regular Jordan block was added or not.
   */
  @Override
  public boolean add(RegularIndices regInd)
  {
    boolean ok, added;
    int len, idx;
    
    ok = true;
    // Null and zero-column blocks are rejected and false is returned. This is how clone(str,
    // block, null) and the trimming callers drop blocks.
    if ((regInd != null) && (regInd.getColumns() != 0))
    {
      // Room for one more slot must exist before the tail is shifted right below.
      reasureCapacity(size + 1);
      len = size;
      if (ok)
      {
	idx = 0;
	// Locate the index of the newly added regular Jordan block.
	while ((idx < len) && (lst[idx].compareTo(regInd) > 0))
	{
	  idx++;
	}
	if (idx < len)
	{
	  System.arraycopy(lst, idx, lst, idx+1, len-idx);
	}
	len++;
      }
      else
      {
	idx = size;
	len = size+1;
      }
      lst[idx] = regInd;
      size = len;
      added = true;
    }
    else
    {
      added = false;
    }
    return(added);
  }
  
  /** 
   * Adds a collection of regular Jordan blocks.
   * 
   * @param col
   *   A collection of regular Jordan blocks.
   * @return
   *   Always true.
   */
  @Override
  public boolean addAll(Collection<? extends RegularIndices> col)
  {
    // Reserving once up front avoids a reallocation per element. true is returned even when add
    // rejected some blocks.
    reasureCapacity(size + col.size());
    for (RegularIndices regInd : col)
    {
      add(regInd);
    }
    return(true);
  }
  
  /**
   * Adds a 1x1 regular Jordan block to the sequence.
   * 
   * @param str
   *   The stratum.
   * @return
   *   The resulting sequence.
   */
  public RegularIndicesList addBundleIndex(Strata str)
  {
    int[] tmp;
    tmp = new int[1];
    tmp[0] = 1;
    // This list stays unchanged; the 1x1 block is added to a copy.
    RegularIndicesList clone = clone(str);
    clone.add(new RegularIndices(tmp));
    return(clone);
  }
  
  /**
   * Adds a collection of regular Jordan blocks to another.
   *
   * @param col
   *   The collection of Jordan blocks to add.
   * @param str
   *   The stratum.
   * @param sublst
   *   A sublist.
   * @param indLst
   *   The remaining Jordan blocks.
   * @param times
   *   The number of times to add the Jordan blocks.
   * @param isOrbit
   *   Whether new blocks of ones may also be added or not.
   */
  private void addLowest(Collection<RegularIndicesList> col, Strata str,
                         RegularIndices[] sublst, RegularIndices[] indLst,
                         int times, boolean isOrbit)
  {
    int i;
    RegularIndicesList lst;
    RegularIndices[] nLst;
    RegularIndices[] nInd;
    // Base case: the whole budget is used up. The raised blocks and the untouched ones are
    // rejoined through add, which restores decreasing order and drops zero-column blocks.
    // Different paths can yield equal sequences, and col keeps every one.
    if (times == 0)
    {
      lst = new RegularIndicesList(sublst.length + indLst.length);
      for (RegularIndices sub : sublst)
      {
	lst.add(sub);
      }
      for (RegularIndices ind : indLst)
      {
	lst.add(ind);
      }
      col.add(lst);
    }
    else
    {
      i = 0;
      // Example with times 2 and blocks A and B. k = 2 gives A+2 and B+2. k = 1 gives A+1 and then
      // spends the last column on B, on a new block, or nothing else. Every combination whose
      // raises sum to the budget is reached.
      for (int k = times; k > 0; k--)
      {
	for (i = 0; i < indLst.length; i++)
	{
	  nLst = new RegularIndices[sublst.length + 1];
	  nInd = new RegularIndices[indLst.length - 1];
	  if (sublst.length > 0)
	  {
	    arraycopy(str, sublst, 0, nLst, 0, sublst.length);
	  }
	  if (i > 0)
	  {
	    // This copy and the one below build nInd as indLst with element i left out.
	    System.arraycopy(indLst, 0, nInd, 0, i);
	  }
	  if (indLst.length - i - 1 > 0)
	  {
	    System.arraycopy(indLst, i+1, nInd, i, indLst.length - i - 1);
	  }
	  // The chosen block gets k added to its last index. It then moves from indLst into sublst, so
	  // along any one recursion path each existing block is raised at most once. Each path hands
	  // out its k columns from the remaining budget, largest step first.
	  nLst[sublst.length] = indLst[i].addLastIndex(str, k);
	  addLowest(col, str, nLst, nInd, times - k, isOrbit);
	}
	// In an orbit, the k columns may instead form a brand new block of k ones. In that case indLst
	// is passed down whole, so every existing block can still be raised later.
	if (isOrbit)
	{
	  nLst = new RegularIndices[sublst.length + 1];
	  nInd = new RegularIndices[indLst.length];
	  arraycopy(str, sublst, 0, nLst, 0, sublst.length);
	  System.arraycopy(indLst, 0, nInd, 0, indLst.length);
	  int[] tmp = new int[k];
	  for (int j = 0; j < k; j++)
	  {
	    tmp[j] = 1;
	  }
	  nLst[sublst.length] = new RegularIndices(tmp);
	  addLowest(col, str, nLst, nInd, times - k, isOrbit);
	}
      }
    }
  }

  /**
   * Constructs all the possible sequences one generates by applying the 
   * (1x1)-addition rule to the last index.
   * 
   * @param str
   *   The stratum.
   * @return
   *   A collection of sequences.
   */
  public Collection<RegularIndicesList> addOrbitIndex(Strata str)
    throws BlockIndicesException
  {
    int ind;
    int[] tmp;
    RegularIndicesList clone;
   
    Collection<RegularIndicesList> res = new LinkedList<RegularIndicesList>();
    for(int i = 1; i <= size(); i++)
    {
      // For each position i, counted from 1, block i gets addLastIndex and every other block is
      // cloned. Together with the appended 1x1 case below, n blocks give n + 1 results.
      clone = new RegularIndicesList(size());
      ind = 1;
      for(RegularIndices regSgl: this)
      {
	// Compares and then advances, so ind matches the 1-based position of regSgl.
	if(ind++ == i)
	{
	  regSgl = regSgl.addLastIndex(str);
	}
	else
	{
	  regSgl = regSgl.clone(str);
	}
	clone.add(regSgl);
      }
      res.add(clone);
    }
    tmp = new int[1];
    tmp[0] = 1;
    clone = clone(str);
    clone.add(new RegularIndices(tmp));
    res.add(clone);
    return(res);
  }
  
  /**
   * Whether the bundle rule can be applied to this sequence of regular 
   * Jordan blocks or not, according to the Armijos.
   * 
   * @return
   *   The result.
   */
  public boolean canApplyBundleRule()
  {
    boolean res;
    int rows;
    
    // A single block always allows the rule. Otherwise every block needs zero rows or more than
    // one row, which also makes an empty list return true.
    if(size() == 1)
    {
      res = true;
    }
    else
    {
      res = true;
      for(RegularIndices reg: this)
      {
	if(res)
	{
	  rows = reg.getRows();
	  res = (rows > 1) || (rows == 0);
	}
      }
    }
    return(res);
  }
  
  /**
   * Whether the indices of the regular blocks in this sequence can be 
   * increased to @p target columns. 
   * 
   * @param target
   *   The total number of columns of the sequence after some indices have been
   *   increased.
   * @return
   *   Can be increased and reach @p target or not.
   */
  public boolean canIncreaseIndices(int target)
  {
    boolean res;
    
    // Raising indices never removes columns, so any target at or above the current column count
    // counts as reachable.
    if(target >= this.getColumns())
    {
      res = true;
    }
    else
    {
      res = false;
    }
    return(res);
  }
  
  /**
   * Whether this sequence of regular Jordan blocks has a block with an last
   * index of one or not. 
   * 
   * @param oneColumn
   *   Whether the column size must be one or not.
   * @return
   *   The result.
   */
  public boolean isLastIndexOne(boolean oneColumn)
  {
    boolean res;
    
    res = false;
    for(RegularIndices reg: this)
    {
      if(!res)
      {
	res = reg.isLastIndexOne();
	res = res && ((!(oneColumn)) || (reg.getColumns() == 1));
      }
    }
    return(res);
  }
  
  
  /**
   * Removes all Jordan blocks from the sequence.
   */
  @Override
  public void clear()
  {
    // Only the count is reset. The array keeps its length and references, and size-bounded methods
    // ignore the old slots.
    size = 0;   
  }
  
  /**
   * Clears all eigenvalues.
   */
  public final void clearEigenvalues()
  {
    for (RegularIndices regInd : this)
    {
      regInd.clearEigenvalue();
    }
  }
    
  /**
   * Creates a clone.
   *
   * @param str
   *   The stratum.
   * @return
   *   The result.
   */
  public RegularIndicesList clone(Strata str)
  {
    return(new RegularIndicesList(this, str));
  }
  
  /**
   * Clones this sequence of regular Jordan blocks and sets a certain Jordan 
   * block to null according to @p block.
   * 
   * @param str
   *   The stratum.
   * @param block
   *   The index of the Jordan block to set to null.
   * @return
   *   The resulting sequence of regular Jordan blocks.
   */
  public RegularIndicesList clone(Strata str, int block)
  {
    return(clone(str, block, null));
  }

  /**
   * Clones the sequence of Jordan blocks and replaces a certain block
   * with another one.
   * 
   * @param str
   *   The stratum.
   * @param block
   *   The index of the Jordan block to replace.
   * @param newReg
   *   The new Jordan block.
   * @return
   *   The resulting sequence of Jordan blocks.
   */
  private RegularIndicesList clone(Strata str, int block, RegularIndices newReg)
  {
    RegularIndicesList clone;
    
    // When the replacement is null or has no columns, add will reject it. The block at index block
    // simply disappears, so one slot less is reserved.
    clone = new RegularIndicesList(size() + 
                                   ((((newReg == null) || (newReg.getColumns() == 0)))?(-1):(0)));
    for (int i = 0; i < size(); i++)
    {
      if (i != block)
      {
	clone.add(lst[i].clone(str));
      }
      else
      {
	// The replacement goes in through add, so it is re-sorted rather than kept at position block.
	clone.add(newReg);
      }
    }
    return(clone);
  }
  
  /**
   * Returns the Jordan-codimension of the sequence.
   * 
   * @param str
   *   The stratum.
   * @return
   *   The Jordan-codimension.
   */
  public int codJordan(Strata str)
  {
    int codJrn;

    codJrn = 0;
    for (RegularIndices regSgl : this)
    {
      codJrn += regSgl.codJordan();
    }
    if (str.isBundle())
    {
      codJrn -= size();
    }
    return codJrn;
  }
  
  /**
   * Compares the current sequence against another sequence.
   * @param regLst
   *   Other sequence of regular Jordan blocks.
   * @return
   *   {@code -1}, {@code 0}, or {@code 1} if this sequence is
   *   numerically less than, equal to, or greater than the
   *   argument with respect to the coding convention.
   * @see
   *   RegularIndices#compareTo(RegularIndices) 
   */
  @Override
  public int compareTo(RegularIndicesList regLst)
  {
    int res;
    Iterator<RegularIndices> iter1;
    Iterator<RegularIndices> iter2;
    int thisSize;
    int thatSize;

    thisSize = this.size();
    thatSize = regLst.size();
    res = 0;
    iter1 = iterator();
    iter2 = regLst.iterator();
    // Blocks are compared pairwise in stored, decreasing order, and the first difference decides.
    // If one list is a prefix of the other, the longer list is greater.
    while ((res == 0) && iter1.hasNext() && iter2.hasNext())
    {
      res = iter1.next().compareTo(iter2.next());
    }

    if(res == 0)
    {
      if(thisSize > thatSize)
      {
	res = 1;
      }
      else if(thisSize < thatSize)
      {
	res = -1;
      }
    }
    return(res);
  }
  
  /**
   * Decreases all indices of all Jordan blocks that are of nonzero size.
   * 
   * @param str
   *   The stratum.
   * @return
   *   The resulting sequence.
   */
  public RegularIndicesList decreaseIndices(Strata str)
  {
    RegularIndicesList res;
    
    res = new RegularIndicesList(size());
    for(RegularIndices item: this)
    {
      item = item.decreaseIndices(str);
      // Blocks that reach zero columns are left out, so the result can be shorter than this list.
      if(item.getColumns() > 0)
      {
	res.add(item);
      }
    }
    res.trim();
    return(res);
  }
  
  /**
   * Returns a pair of misconcident regular Jordan blocks and truncates 
   * both sequences accordingly. 
   * 
   * @param str
   *   The stratum.
   * @param regInd
   *   The other sequence of regular Jordan blocks.
   * @return
   *   A pair of sequences.
   */
  public Pair<RegularIndicesList> differ(Strata str, RegularIndicesList regInd) 
    throws BlockIndicesException
  {
    RegularIndicesList reg1;
    RegularIndicesList reg2;
    RegularIndices jrnBlock1;
    RegularIndices jrnBlock2;
    Eigenvalue eig1;
    Eigenvalue eig2;
    boolean match;
    Iterator<RegularIndices> iter1;
    Iterator<RegularIndices> iter2;
    
    reg1 = clone(str);
    reg2 = regInd.clone(str);

    iter1 = reg1.iterator();
    while(iter1.hasNext())
    {
      jrnBlock1 = iter1.next();
      eig1 = jrnBlock1.getEigenvalue();
      match = true;
      iter2 = reg2.iterator();
      while (match && iter2.hasNext())
      {
        jrnBlock2 = iter2.next();
	eig2 = jrnBlock2.getEigenvalue();
	// A block with an eigenvalue matches any equal block. A block without one matches only an
	// equal block that also has none.
	if (eig1 != null)
	{
	  if (jrnBlock1.equals(jrnBlock2))
	  {
	    iter1.remove();
	    iter2.remove();
	    match = false;
	  }
	}
	else if ((eig2 == null) && jrnBlock1.equals(jrnBlock2))   
	{
	  iter1.remove();
	  iter2.remove();
	  match = false;
	}
      }
    }
    return(new Pair<RegularIndicesList>(reg1, reg2));
  }
  
  /**
   * Whether the current sequence is equivalent to another sequence or not.
   * Note that this is not checking whether the sequences have the same
   * components but whether they are equivalent given the coding convention
   * explained in {@code RegularIndices}.
   * 
   * @param obj
   *   The other sequence.
   * @return
   *   Equivalence or not.
   */
  @Override
  public boolean equals(Object obj)
  {
    boolean result;
    Iterator<RegularIndices> iter1;
    Iterator<RegularIndices> iter2;
    
    if (!(obj instanceof RegularIndicesList))
    {
      return false;
    }
    RegularIndicesList regInd = (RegularIndicesList) obj;

    // Checking sizes first guarantees iter2 never runs out while iter1 still has blocks.
    if (size() != regInd.size())
    {
      return false;
    }

    result = true;
    iter1 = iterator();
    iter2 = regInd.iterator();
    while (result && iter1.hasNext())
    {
      result = iter1.next().equals(iter2.next());
    }
    return result;
  }
  
  @Override
  protected void finalize()
  {
    lst = null;
  }  
  
  /**
   * Returns the number of columns in the sequence.
   * 
   * @return
   *   The number of columns in this sequence
   */
  public int getColumns()
  {
    int col;
    col = 0;
    
    for (RegularIndices regSgl : this)
    {
      col += regSgl.getColumns();
    }
    return col;
  }
  
  /**
   * Returns the eigenvalues in respect to the notation and coding convention.
   * 
   * @return
   *   The eigenvalues.
   */
  public final Eigenvalue[] getEigenvalues()
  {
    Eigenvalue[] eigvals;
    int i;

    eigvals = new Eigenvalue[size];
    i = 0;
    for (RegularIndices regSgl : this)
    {
      eigvals[i++] = regSgl.getEigenvalue();
    }
    return eigvals;
  }
  
  /**
   * Returns the minimum number of rows among nonzero rows. 
   * 
   * @return
   *   The minimum number of rows greater than zero in the sequence or zero if
   *   all sizes are zero.
   */
  public int getMinRows()
  {
    int min, tmp;
    
    min = Integer.MAX_VALUE;
    for(RegularIndices reg: this)
    {
      tmp = reg.getRows();
      if((min > tmp) && (tmp > 0))
      {
	min = tmp;
      }
    }
    // If the sentinel survives, no block had positive rows, and an empty list also lands here. The
    // result is then 0.
    if(min == Integer.MAX_VALUE)
    {
      min = 0;
    }
    return(min);
  }
  
  /**
   * Returns the number of rows in the sequence.
   * 
   * @return
   *   The number of rows.
   */
  public int getRows()
  {
    int row;
    row = 0;
    
    for (RegularIndices regSgl : this)
    {
      row += regSgl.getRows();
    }
    return row;
  }
  
  /**
   * Returns the number of rows in the specified block.
   * 
   * @param i
   *   The Jordan block.
   * @return
   *   The number of rows in the given Jordan block.
   */
  public int getRows(int i)
  {
    int res;

    // An index outside 0..size()-1 yields 0 instead of throwing.
    if((i >= 0) && (i <= size() - 1))
    {
      res = lst[i].getRows();
    }
    else
    {
      res = 0;
    }
    return(res);
  }
  
  /**
   * Returns the size of this matrix based on the regular Jordan blocks.
   * 
   * @return
   *   The size.
   */
  public MatrixSize getSize()
  {
    MatrixSize mtxSize;
    
    mtxSize = new MatrixSize();
    for(RegularIndices reg: this)
    {
      mtxSize.add(reg.getSize());
    }
    return(mtxSize);
  }

  /**
   * Returns the name of the XML node.
   *
   * @return
   *   The name of the XML node.
   */
  @Override
  public String getXMLNodeName()
  {
    return("jordan-blocks");
  }
  
  /**
   * Whether this sequence has eigenvalues or not.
   * 
   * @return
   *   The result.
   */
  public final boolean hasEigenvalues()
  {
    boolean res;
    res = false;
    for (RegularIndices regInd : this)
    {
      res = res || (regInd.getEigenvalue() != null);
    }
    return(res);
  }
  
  /**
   * Whether it is possible to apply any merge rule on the sequence according
   * to the Armijo's notation.
   *
   * @return
   *   The result.               
   */
  public boolean hasMerges()
  {
    boolean res;
    res = false;
    if(size() > 1)
    {
      res = true;
    } 
    return(res);
  }
  
  /**
   * Whether is possible to apply any left-shift to minimize the number of 
   * columns of any of the blocks in the sequence. See 
   * {@code RegularIndices.hasMinLeftShifts(boolean, int)} for more details.
   * 
   * @param armijo
   *   The Armijo's notation is used or not.
   * @return
   *   The result.
   */
  public boolean hasMinLeftShifts(boolean armijo)
  {
    return(hasMinLeftShifts(armijo, 0));
  }
  
  /**
   * Whether is possible to apply any left-shift to minimize the number of 
   * columns of any of the blocks in the sequence. See 
   * {@code RegularIndices.hasMinLeftShifts(boolean, int)} for more details.
   * 
   * @param armijo
   *   The Armijo's notation is used or not.
   * @param start
   *   The starting index.
   * @return
   *   The result.
   */
  public boolean hasMinLeftShifts(boolean armijo, int start)
  {
    boolean res;
    res = false;
    
    for(RegularIndices item: this)
    {
      if(!res)
      {
	res = item.hasMinLeftShifts(armijo, start);
      }
    }
    return(res);
  }
  
  /**
   * Whether is possible to apply any right-shift to minimize the number of 
   * columns of any of the blocks in the sequence. See 
   * {@code RegularIndices.hasMinRightShifts(boolean)} for more details.
   * 
   * @param armijo
   *   The Armijo's notation is used or not.
   * @return
   *   The result.
   */
  public boolean hasMinRightShifts(boolean armijo)
  {
    boolean res;
    res = false;
    
    for(RegularIndices item: this)
    {
      if(!res)
      {
	res = item.hasMinRightShifts(armijo);
      }
    }
    return(res);
  }
  
  
  
  /**
   * Whether it is possible to apply some split of any Jordan block or not
   * according to the Armijo's notation.
   * 
   * @return
   *   The result.
   */
  public boolean hasSplits()
  {
    boolean res;
    res = false;
    
    for(RegularIndices item: this)
    {
      if(!res)
      {
	res = item.canSplit();
      }
    }
   
    return(res);
  }
  
  /**
   * Returns all the possible sequences for a given number of columns after
   * the indices of each the blocks in the current sequence have then been 
   * increased.
   * 
   * @param str
   *   The stratum.
   * @param columns
   *   The total number of columns in the new sequence.
   * @return
   *   The collection of sequence.
   */
  public Iterable<RegularIndicesList> increaseIndices(Strata str, int columns)
  {
    int idx;
    int times;
    RegularIndices[] sublst;
    RegularIndices[] indLst;
    RegularIndicesList clone;
    Collection<RegularIndicesList> col;
    
    col = new LinkedList<RegularIndicesList>();
    // times is the number of extra columns to hand out. If it is negative the target is
    // unreachable, and an empty collection comes back.
    times = columns - getColumns();
    if(times >= 0)
    {
      if(!(str.isBundle()) || size() != 0)
      {
	idx = 0;
	indLst = new RegularIndices[size()];
        sublst = new RegularIndices[0];
	for(RegularIndices item: this)
	{
	  indLst[idx++] = item.increaseIndices(str, item.getColumns());
	}
	addLowest(col, str, sublst, indLst, times, str.isOrbit());
      }
      else
      {
	clone = clone(str);
	clone.add(new RegularIndices().increaseIndices(str, columns));
	col.add(clone);
      }
    }
    return(col);
  }
  
  /**
   * Returns whether the jrnBlock sequence is empty or not.
   * 
   * @return
   *   The result.
   */
  public boolean isEmpty()
  {
    boolean res;
    if(size == 0)
    {
      res = true;
    }
    else
    {
      res = false;
    }
    return res;
  }
  
  /**
   * Iterates through the jordan blocks.
   */
  public Iterator<RegularIndices> iterator()
  {
    return new RegularIndicesListIterator();
  }
  
  /**
   * Constructs a list of regular Jordan blocks where all possible merges
   * of pairs of Jordan blocks are done.
   *
   * @param str
   *   The stratum.
   * @return
   *   A collection of sequence of Jordan blocks to which the merge rule
   *   (in Armijo's notation) has been applied.
   */
  public Iterable<RegularIndicesList> merges(Strata str)
  {
    int i, j, k, l;
    Collection<RegularIndicesList> res;
    RegularIndicesList clone;
    
    res = new LinkedList<RegularIndicesList>();
    // With fewer than two blocks this loop does not run and the collection stays empty.
    for (i = 0; i < size - 1; i++)
    {
      for (j = i + 1; j < size; j++)
      {
	// Every unordered pair i < j gives one result: block i merged with block j, the rest cloned.
	// With n blocks that is n(n-1)/2 results, for example 4 blocks give 6.
	clone = new RegularIndicesList(size() - 1);
	for (k = 0; k < size; k++)
	{
	  if (k == i)
	  {
	    l = i;
	    clone.add(lst[l].merge(str, lst[j]));
	  }
	  else if (k != j)
	  {
	    l = k;
	    clone.add(lst[l].clone(str));
	  }
	}
	res.add(clone);
      }
    }
    return res;
  }
  
  /**
   * Returns all the possible results of left-shift in a sequence of 
   * Jordan blocks if it is possible to apply the (l)- or (ls)-rule, or 
   * the empty list if no such application is possible.
   *
   * The order follows the sequence order and refers to the application of
   * the left-shift to one of the indices in the current sequence. ls = 0
   * means that a left-shift of one column is applied. Left-shifts are 
   * applied based on the Jordan blocks' IDs, and not sequence order. 
   * E.g. let the original sequence contain two identical Jordan blocks 
   * A and B, and applying of the left shift of A can also be done to B. 
   * It is a bijective mapping between the left-shif A to B. Only the shift
   * to A is returned, in other words A and B will be merged.
   * 
   * @param str
   *   The stratum.
   * @param order
   *   This argument has two uses: 1) all blocks A of length less than B
   *   can shift up to B minus @p order; 2) splits are not allowed to produce
   *   sub-blocks smaller than @p order.
   * @return
   *   The collection of all possible sequences resulting of
   *   the application of the (l)- or (ls)-rule.
   */
  public Iterable<RegularIndicesList> minLeftShifts(Strata str, int order) 
    throws BlockIndicesException
  {
    return(minLeftShifts(str, order, -1));
  }
  
  /**
   * Returns all the possible results of left-shift in a sequence of 
   * Jordan blocks if it is possible to apply the (l)- or (ls)-rule, or 
   * the empty list if no such application is possible.
   *
   * The order follows the sequence order and refers to the application of
   * the left-shift to one of the indices in the current sequence. ls = 0
   * means that a left-shift of one column is applied. Left-shifts are 
   * applied based on the Jordan blocks' IDs, and not sequence order. 
   * E.g. let the original sequence contain two identical Jordan blocks 
   * A and B, and applying of the left shift of A can also be done to B. 
   * It is a bijective mapping between the left-shif A to B. Only the shift
   * to A is returned, in other words A and B will be merged.
   * 
   * @param str
   *   The stratum.
   * @param order
   *   This argument has two uses: 1) all blocks A of length less than B
   *   can shift up to B minus @p order; 2) splits are not allowed to produce
   *   sub-blocks smaller than @p order.
   * @param lower
   *   The Jordan blocks to shift must be greater than not less than @p lower.
   * @return
   *   The collection of all possible sequences resulting of
   *   the application of the (l)- or (ls)-rule.
   */
  public Iterable<RegularIndicesList> minLeftShifts(Strata str, int order, 
                                                    int lower) 
    throws BlockIndicesException
  {
    int idx;
    Collection<RegularIndicesList> res;
    
    res = new LinkedList<RegularIndicesList>();
    idx = 0;
    for(RegularIndices reg: this)
    {
      for(RegularIndices newReg: reg.minLeftShifts(str, order, lower))
      {
	// idx counts blocks in stored order, so clone replaces exactly the block that produced newReg.
	res.add(clone(str, idx, newReg));
      }
      idx++;
    }
    return(res);
  }
  
  /**
   * Returns all the possible results of right-shift in a sequence of 
   * Jordan blocks is it is possible to apply the (r)-rule, or the
   * empty list if no such application is possible.
   * The order follows the sequence order and refers to the application of
   * the right-shift to one of the indices in the current sequence. rs= 0
   * means that a right-shift of one column is applied. Right-shifts are 
   * applied based on the Jordan blocks' IDs, and not sequence order. This
   * means for example that if the sequence contains two identical Jordan 
   * blocks A, and B, it is not applied to both A and B, since it is 
   * bijective. Only the shift to A is returned, in other words A and B 
   * will be merged (and B removed).
   * 
   * @param str
   *   The stratum.
   * @param order
   *   All blocks A of length less than B can shift up to B minus order.
   * @return
   *   The collection of all possible sequences resulting of
   *   the application of the (r)-rule.
   */
  public Iterable<RegularIndicesList> minRightShifts(Strata str, int order) 
    throws BlockIndicesException
  {
    int idx;
    Collection<RegularIndicesList> res;

    res = new LinkedList<RegularIndicesList>();
    idx = 0;
    while(idx < size)
    {
      for(RegularIndices newReg: lst[idx].minRightShifts(str, order))
      {
        res.add(clone(str, idx, newReg));
      }
      idx++;
    }
    return(res);
  }

  /**
   * Parses a XML node and constructs possible other objects in the hierarchy.
   *
   * @param node
   *   The node to parse.
   * @param graReader
   *   The graph reader.
   * @return
   *   The object.
   */
  @Override
  public RegularIndicesList parseXMLNode(Element node, SGXGraphReader graReader)
    throws SGXException
  {
    RegularIndices regInd;
    
    // Parsed blocks are appended to whatever this list already holds. Each "J" child is inserted
    // in sorted order, and ones without columns are dropped by add.
    for (Element elem : graReader.getElements(node, "J"))
    {
      regInd = new RegularIndices();
      regInd.parseXMLNode(elem, graReader);
      add(regInd);
    }
    return(this);
  }
  
  /**
   * Expands the capacity of the underlying array so that it can hold @p length
   * number of regular Jordan blocks.
   * 
   * @param length
   *   The total number of regular Jordan blocks desired.
   */
  private final void reasureCapacity(int length)
  {
    RegularIndices[] tmp;
    // The array grows to exactly length with no spare room, so a later single add past capacity
    // copies it again.
    if (lst.length <= length)
    {
      tmp = new RegularIndices[length];
      System.arraycopy(lst, 0, tmp, 0, this.size);
      lst = tmp;
    }
  }
  
  /**
   * Returns all possible sequences by removing the last index from one of the
   * blocks (for all possible blocks) according to the Armijo's notation.
   * 
   * @param str
   *   The stratum.
   * @return
   *   The collection of sequence of the removal is applied, or the empty 
   *   sequence otherwise.
   */
  public Collection<RegularIndicesList> removeLastIndex(Strata str, 
                                                        boolean longestBlock) 
    throws BlockIndicesException
  {
    int idx;
    RegularIndicesList clone;
    
    Collection<RegularIndicesList> res = new LinkedList<RegularIndicesList>();
    idx = 1;
    for(RegularIndices regSgl: this)
    {
      // Only blocks whose last index is one qualify. With longestBlock set, the block must also
      // have exactly one column. idx is 1-based, as is idx2 below.
      if(regSgl.isLastIndexOne() && ((!(longestBlock)) || 
                                     (regSgl.getColumns() == 1)))
      {
	clone = new RegularIndicesList(size());
	int idx2 = 1;
	for(RegularIndices regSgl2: this)
	{
	  if(idx2 == idx)
	  {
	    regSgl2 = regSgl2.removeLastIndex(str);
	  }
	  // A block that loses its only column is dropped, and trim then shrinks the array to match.
	  if(regSgl2.getColumns() > 0)
	  {
	    clone.add(regSgl2);
	  }
	  idx2++;
	}
	clone.trim();
	res.add(clone);
      }
      idx++;
    }
    return(res);
  }
  
  /**
   * Sets the eigenvalues to the Jordan blocks according to the desired coding 
   * convention and the notation.
   * 
   * @param eigs
   *   The eigenvalues for all Jordan blocks.
   * @throws  IllegalArgumentException 
   *   If there is a mismatch in the size or an eigenvalue is corrupt (equal to 
   *   {@code null})
   */
  public final void setEigenvalues(Eigenvalue[] eigs) 
    throws IllegalArgumentException
  {
    int i;

    if (eigs.length != size)
    {
      throw new IllegalArgumentException("Missing or extra eigenvalue.");
    }
    i = 0;
    for (RegularIndices regSgl : this)
    {
      if (eigs[i] == null)
      {
        throw new IllegalArgumentException("Eigenvalue is null.");
      }
      regSgl.setEigenvalue(eigs[i++]);
    }
  }

  /**
   * Returns the number of regular Jordan blocks.
   * @return
   *   The number of regular Jordan blocks.
   */
  @Override
  public int size()
  {
    return size;
  }
  
  /**
   * Returns the size of the regular part of the sequence.
   * 
   * @return 
   *   The size of the regular part.
   */
  public int sizeOfRegularPart()
  {
    int res;
    
    res = 0;
    for(RegularIndices reg: this)
    {
      res+= reg.totalBlockSize();
    }
    return(res);
  }
  
  /**
   * Returns all possible sequences for which each sequence can be obtained by 
   * splitting one Jordan block into two Jordan blocks.
   * 
   * @param str
   *   The stratum.
   * @return
   *   The collection of possible sequences.
   */
  public Iterable<RegularIndicesList> splits(Strata str)
    throws BlockIndicesException
  {
    int idx;
    RegularIndicesList clone;
    Collection<RegularIndicesList> res;

    res = new LinkedList<RegularIndicesList>();
    for (idx = 0; idx < size; idx++)
    {
      for (Pair<RegularIndices> indices : lst[idx].split(str))
      {
	clone = new RegularIndicesList(size + 1);
	for (int j = 0; j < size(); j++)
	{
	  if (j != idx)
	  {
	    // Blocks that are kept are cloned with Strata.ORBIT, whatever str is.
	    clone.add(lst[j].clone(Strata.ORBIT));
	  }
	}
	// Both halves go in through add, so they are sorted among the others, and a zero-column half
	// is dropped.
	clone.add(indices.first);
	clone.add(indices.second);
	res.add(clone);
      }
    }
    return(res);
  }
  
  /** 
   * Returns the regular Jordan blocks in an array.
   * 
   * @return
   *   An array of regular Jordan blocks.
   */
  @Override
  public Object[] toArray()
  {
    RegularIndices[] regLst;
    regLst = new RegularIndices[size];
    // Only the first size slots are copied. The array is new, but the block objects are shared
    // with this list.
    System.arraycopy(lst, 0, regLst, 0, size);
   
    return(regLst);
  }
  
  /**
   * Displays a meaningful Math string object of this sequence according to
   * an arbitrary notation and value high-lighting choices required.
   *
   * @param font
   *   The character set.
   * @param notation
   *   The notation.
   * @param style
   *   The style of the parameter.
   * @return
   *   The Math string object.
   */
  public Text toMathString(Charset font, Notation notation,
                           ParamNotation style)
  {
    boolean isPlain = true;
    int i = 0;
    Text mathStr;
    Eigenvalue eigVal;
    Text tmpStr;
    
    // Canonical notation reserves 2n - 1 entries, for example 3 blocks give 5. Other notations
    // reserve n. Math.max keeps an empty list at capacity 0.
    mathStr = new Text((notation == Notation.CANONICAL) ? 
                       Math.max(0, 2 * size() - 1) : size());
    for (RegularIndices regInd : this)
    {
      // Blocks with zero rows are not printed at all.
      if (regInd.getRows() != 0)
      {
	eigVal = regInd.getEigenvalue();
        // The counter passed to each block advances only when the eigenvalue is absent or finite.
        // A block with an infinite eigenvalue reuses the previous counter value.
        if ((eigVal == null) ||!(eigVal.isInfinite()))
	{
	  i++;
        }
	tmpStr = regInd.toMathString(font, notation, style, i);
        isPlain = isPlain && (tmpStr.words() == 0);
        mathStr.append(tmpStr);      
      }
    }
    return mathStr;
  }
  
    /**
   * Returns an XML element wherein this object has been encoded.
   *
   * @param graWriter
   *   The graph writer.
   * @return
   *   The XML element wherein this object has been wrote.
   */
  @Override
  public Element toXMLNode(SGXGraphWriter graWriter)
  {
    Element element = graWriter.createElement(this);
    
    for (RegularIndices regInd : this)
    {
      element.appendChild(regInd.toXMLNode(graWriter));
    }
    return(element);
  }
  
  /**
   * Trims the array of Jordan blocks. This is called e.g. after some block has
   * been decreased in index.
   */
  private void trim()
  {
    RegularIndices[] tmp;

    // Cuts the array to exactly size, so capacity equals the number of blocks.
    if (lst.length > size)
    {
      tmp = new RegularIndices[size];
      System.arraycopy(lst, 0, tmp, 0, size);
      lst = tmp;
    }
  }

  /** 
   * The iterator object.
   */
  private final class RegularIndicesListIterator
    implements java.util.Iterator<RegularIndices>
  {
    int curr = 0;

    /**
     * Whether the iterator has more regular blocks or not. 
     * @return
     *   The result.
     */
    @Override
    public boolean hasNext()
    {
      boolean hasNext = false;
      
      // Bounded by size, not the array length, so spare capacity is never visited.
      if (curr < size)
      {
        hasNext = true;
      }
      return hasNext;
    }

    /** 
     * Returns the current regular block. 
     * @return
     *   The next regular block.
     */
    @Override
    public RegularIndices next()
    {
      if(!hasNext())
      {
	throw new NoSuchElementException();
      }
      return lst[curr++];
    }

    /** 
     * Not supported. 
     */
    @Override
    public void remove()
    {
      // Do nothing.
    }
  }
}
