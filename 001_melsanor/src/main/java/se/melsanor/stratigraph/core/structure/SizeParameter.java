package se.melsanor.stratigraph.core.structure;

import java.util.LinkedList;

import se.melsanor.stratigraph.core.util.TextFieldIntFilter;

/**
 * A named size parameter with an optional value and constraints relating it
 * to other parameters. It is also the document filter of the text field
 * where its value is typed: text that breaks a constraint is refused, and
 * accepted text becomes the value.
 */
public class SizeParameter extends TextFieldIntFilter
{
	/**
	 * Relation codes for constraints, which validate reads as left op right.
	 */
	public static final byte LESS = 1;
	public static final byte LESSEQUAL = 2;
	public static final byte EQUAL = 3;
	public static final byte NOTEQUAL = 4;
	public static final byte GREATER = 5;
	public static final byte GREATEREQUAL = 6;

	private class Container 
	{
		SizeParameter left;
		SizeParameter right;
		byte op;

		Container(SizeParameter left, byte op, SizeParameter right) 
		{
			this.left = left;
			this.op = op;
			this.right = right;
		}
	};

	private LinkedList<Container> constraints = new LinkedList<Container>();
	final String name;
	int value;
	private String description = null;
	private boolean required = false;
	private boolean hidden = false;
	private byte group = 0;
	
	public SizeParameter(String name)
	{
		this.name = name;
		// Integer.MIN_VALUE marks "no value". As a result, setValue(Integer.MIN_VALUE) acts like
		// clearValue, and hasValue then returns false.
		this.value = Integer.MIN_VALUE;
	}

	public SizeParameter(int value)
	{
		// A constant parameter is named by its digits, so 5 is named "5" and appears that way in
		// validate messages.
		this.name = String.valueOf(value);
		this.value = value;
	}

	public void clearValue() 
	{
		this.value = Integer.MIN_VALUE;
	}

	/**
	 * The text shown for this parameter instead of its name, or null.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * The group this parameter is shown in; 0 means no group.
	 */
	public byte getGroup()
	{
		return group;
	}

	public String getName() 
	{
		return name;
	}

	public int getValue() 
	{
		return value;
	}
	
	@Override
	public int hashCode()
	{
		// The hash includes the mutable value, so setValue changes the hash of this object and of
		// any SizeParameters holding it.
		return name.hashCode() + value;
	}
	
	public boolean hasDescription()
	{
		return description != null;
	}

	public boolean hasValue() 
	{
		if(value != Integer.MIN_VALUE)
			return true;
		return false;
	}

	/**
	 * Tells whether the parameter is left out of the size panel.
	 */
	public boolean isHidden()
	{
		return hidden;
	}

	/**
	 * Tells whether the parameter is asked for also when a structure is specified.
	 */
	public boolean isRequired()
	{
		return required;
	}

	public void setConstraint(byte op, int value) 
	{
		constraints.add(new Container(this, op, new SizeParameter(value)));
	}
	
	public void setConstraint(byte op, SizeParameter p2) 
	{
		// The constraint is stored only on this parameter, with this as the left side; p2 keeps no
		// record of it.
		constraints.add(new Container(this, op, p2));
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public void setValue(int value) 
	{
		this.value = value;
	}

	/**
	 * Takes the typed value i when it meets the constraints, and keeps the
	 * old value otherwise.
	 */
	@Override
	protected void validate(final int i) throws IllegalStateException
	{
		final int old = value;
		value = i;
		try
		{
			validate();
		}
		catch(IllegalStateException e)
		{
			value = old;
			throw e;
		}
	}

	/**
	 * An emptied text field clears the value.
	 */
	@Override
	protected boolean validateStr(final String string)
	{
		if(string.isEmpty())
			clearValue();
		return super.validateStr(string);
	}

	public void validate() 
	{
		// Constraints are checked in the order they were added. The first missing value or broken
		// relation throws IllegalStateException.
		for(Container c : constraints) 
		{
			if(!c.left.hasValue()) 
				throw new IllegalStateException("Missing value for " + c.left.getName());
			if(!c.right.hasValue()) 
				throw new IllegalStateException("Missing value for " + c.right.getName());
			switch(c.op) 
			{
				case LESS:
					if(!(c.left.value < c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must be less then " + c.right.getName());
					break;
				case LESSEQUAL:
					if(!(c.left.value <= c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must be less or equal to " + c.right.getName());
					break;
				case EQUAL:
					if(!(c.left.value == c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must be equal to " + c.right.getName());
					break;
				case NOTEQUAL:
					if(!(c.left.value != c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must not be equal to " + c.right.getName());
					break;
				case GREATER:
					if(!(c.left.value > c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must be greater then " + c.right.getName());
					break;
				case GREATEREQUAL:
					if(!(c.left.value >= c.right.value)) 
						throw new IllegalStateException(c.left.getName() + " must be greater or equal to " + c.right.getName());
					break;
			}
		}
	}
}
