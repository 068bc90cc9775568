/*
 * Reads the inner result set stored in a NewProxyResultSet.
 */
package com.mchange.v2.c3p0.impl;

import java.sql.ResultSet;

public class C3P0ResultSetPeeker
{
  public static ResultSet getInnerFrom(ResultSet prs)
  {
    // Throws ClassCastException unless prs is a NewProxyResultSet.
    return ((NewProxyResultSet)prs).inner;
  }
}
