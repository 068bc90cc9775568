package pt.bratevex.utils.common;

import java.math.BigDecimal;

/**
 * A bean that holds the results of group functions (count, avg, min, max, sum) by attribute name.
 */
public interface IBeanAttributesDBFunctions {

	/**
	 * Only the maximum can be read back through this interface; the other results are only set.
	 */
	public BigDecimal getGroupMax(String attributeName);

	public void setGroupAvg(String attributeName, BigDecimal value);

	public void setGroupCount(Long value);

	public void setGroupCount(String attributeName, Long value);

	public void setGroupCountDistinct(String attributeName, Long value);

	public void setGroupMax(String attributeName, BigDecimal value);

	public void setGroupMin(String attributeName, BigDecimal value);

	public void setGroupSum(String attributeName, BigDecimal value);

}
