/*
 * Declares string constants that serve as help topic ids; each constant's value is identical to
 * its own name.
 */
package com.pribera.logging;

/**
 * Help topic ids.
 */
public interface ISQLAProfilerHelpConstants {
	
	final String HELP_SQLAPROFILER_FILTER_EXPRESSIONS = "HELP_SQLAPROFILER_FILTER_EXPRESSIONS";
	final String HELP_SQLAPROFILER_TUTORIAL = "HELP_SQLAPROFILER_TUTORIAL";
	final String HELP_SQLAPROFILER_ANALYZING_PERFORMANCE_PROBLEMS = "HELP_SQLAPROFILER_ANALYZING_PERFORMANCE_PROBLEMS";
	
}
