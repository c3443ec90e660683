/*
 * Orders BreakInReport entities newest first by comparing dateTaken with the operands swapped.
 */
package com.allero.privatebrowser.util;

import com.allero.privatebrowser.model.BreakInReport;
import com.colintmiller.simplenosql.DataComparator;
import com.colintmiller.simplenosql.NoSQLEntity;

public class BreakInReportTimeDataComparator implements DataComparator<BreakInReport>
{

	public BreakInReportTimeDataComparator()
	{

	}


	/**
	 * With report1 at 1000 and report2 at 2000, 2000.compareTo(1000) is positive, so report2 sorts
	 * first.
	 */
	@Override
	public int compare(NoSQLEntity<BreakInReport> report1, NoSQLEntity<BreakInReport> report2)
	{
		// reverse for most recent first
		return Long.valueOf(report2.getData().getDateTaken())
		               .compareTo(Long.valueOf(report1.getData().getDateTaken()));
	}
}
