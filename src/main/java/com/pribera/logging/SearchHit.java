package com.pribera.logging;

/**
 * One match of a tab's quick search (LoggingTab.search and selectSearchHit). No tab offers the
 * quick search, so a hit carries nothing yet.
 */
class SearchHit {
}
