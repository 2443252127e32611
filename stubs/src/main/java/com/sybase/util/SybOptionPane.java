/*
 * Stand-in for the maker's com.sybase.util.SybOptionPane, which cannot be had: own code written
 * from its callers in this project, which use only JOptionPane's static dialogs and constants.
 */
package com.sybase.util;

import javax.swing.JOptionPane;

/** JOptionPane's dialogs. */
public class SybOptionPane extends JOptionPane {
}
