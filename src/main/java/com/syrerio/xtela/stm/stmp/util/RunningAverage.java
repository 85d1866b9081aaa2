package com.syrerio.xtela.stm.stmp.util;

/**************************************************************************
 * A utility class used to create and calculate the running average.
 ***************************************************************************/
public class RunningAverage
{
  private static final String CLASS_NAME = "RunningAverage";

	private long[] list;
	private int size;
	private long totalValue;
	private int activeValues;
  private int pointer;
	private long average;


	/**************************************************************************
	 * Instantiate a Running Average Calculator object specifying the max
	 * number of values to have at the same time used to calculate the
	 * running average.
	 * @param size Max number of values used to calculate running average.
	 ***************************************************************************/
  public RunningAverage(int size)
	{
	  // size must be positive: zero makes the first calc divide by zero and index out of bounds.
	  this.size = size;
		list = new long[size];
	}

  /**************************************************************************
	 * Add a value to the list to be used to calculate the running average.
	 * Note: The running average is calcuated with any modification to the
	 * underlying data structure.
	 * @param value Value to add to list.
	 * @return Calculated average.
	 ***************************************************************************/
	public long calc(long value)
	{
		// Until the window fills, the sum only grows; after that the oldest slot (at pointer) is
		// subtracted as it is overwritten.
		if (activeValues < size)
		{
			activeValues++;
  	  totalValue += value;
		}
		else
		{
			// E.g. size 3 holding 2,4,6 (total 12, pointer 0): adding 9 gives total 12+9-2=19 and
			// average 19/3=6.
			totalValue += value - list[pointer];
		}
    list[pointer++] = value;
		if (pointer == size)
		{
			//Wrap-around
			pointer = 0;
		}
	  // Integer division truncates toward zero.
	  average = totalValue / activeValues;
    return average;
	}


  /**************************************************************************
	 * Get current status of calculator object.  Good for error logging.
	 * @return Summary report of object.
	 ***************************************************************************/
	public String getStatistics()
	{
	  StringBuffer buf = new StringBuffer();
		buf.append("Size => " + size);
		buf.append(";  Pointer => " + pointer);
    buf.append(";  Active values => " + activeValues);
		buf.append(";  Total values => " + totalValue);
		buf.append(";  Average => " + average);
		// Prints slots in array order, not insertion order, once wrap-around has happened.
		for (int i = 0; i < activeValues; i++)
		{
		  buf.append("\nValue[" + i + "] => " + list[i]);
	  }
		return buf.toString();
	}


  /**************************************************************************
	 * Get current value that is held as the running average.
	 * @return Current value of running average.
	 ***************************************************************************/
	public long getAverage()
	{
    return average;
	}
	
	
  /**************************************************************************
	 * Get the current number of elements used to calculate the average.
	 * @return Number of elements.
	 ***************************************************************************/
	public long getNumberOfElements()
	{
    return activeValues;
	}
}
