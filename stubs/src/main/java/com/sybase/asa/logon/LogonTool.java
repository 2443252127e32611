/*
 * Stand-in for the maker's logon framework (com.sybase.asa.logon.LogonTool), which cannot be had:
 * own code written from its callers in this project, which only pass none.
 */
package com.sybase.asa.logon;

/** A tool offered by the logon dialog. */
public interface LogonTool {
}
