/*
 * Turns a free-text log filter into structured criteria and then tests log operations against
 * them. The constructor splits the text with getTokens and walks the tokens through a TokenQueue.
 * It recognizes keyword phrases such as type lists, severity comparisons, date ranges,
 * between-intervals, durations, states and appinfo constraints, and stores each one in instance
 * fields; any token that starts no phrase becomes a lowercase plain-text term. matches(Operation)
 * applies every stored group in a fixed order and rejects at the first failing group, while the
 * single-criterion methods, getTimeInterval and hasTimeConstraints let callers read individual
 * criteria. Keyword spellings come from the logging bundle when the class loads, so the accepted
 * grammar follows those localized strings; only the constructor writes the criteria fields.
 */
package com.pribera.logging;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class ParsedFilter {
    /**
     * Supplies every localized keyword below and the SeverityClass labels; static fields
     * initialize in declaration order, so this must stay above every field that calls get on it.
     */
    private static LoggingBundleBase _bundle = LoggingBundle.getBundle();

    /**
     * Pairs laid out as class at even index and bundle key at odd index; the static block after
     * this array replaces each odd entry with its localized keyword, and the type check in matches
     * walks the array in steps of two to pair a class with its keyword.
     */
    private static Object[] _operationClassAndKeyword = new Object[] {
        ConnectOperation.class,                 "FILTER_KEYWORD_CONNECT",
        ConsoleMessageOperation.class,          "FILTER_KEYWORD_CONSOLE_MESSAGE",
        DatabaseEventOperation.class,           "FILTER_KEYWORD_DATABASE_EVENT",
        DisconnectOperation.class,              "FILTER_KEYWORD_DISCONNECT",
        DropPreparedStatementOperation.class,   "FILTER_KEYWORD_DROP_PREPARED_STATEMENT",
        PrepareStatementOperation.class,        "FILTER_KEYWORD_PREPARE_STATEMENT",
        ExecutePreparedStatementOperation.class,"FILTER_KEYWORD_EXECUTE_PREPARED_STATEMENT",
        ExecuteStatementOperation.class,        "FILTER_KEYWORD_EXECUTE_STATEMENT",
        InternalServerOperation.class,          "FILTER_KEYWORD_INTERNAL",
        UserTraceOperation.class,               "FILTER_KEYWORD_USER_TRACE_EVENT",
        WebServerMessageOperation.class,        "FILTER_KEYWORD_WEB_SERVER_MESSAGE",
    };

    static { for (int i = 1; i < _operationClassAndKeyword.length; i += 2) { _operationClassAndKeyword[i] = _bundle.get((String)_operationClassAndKeyword[i]); } }

    /**
     * Localized keywords are compared to tokens ignoring case; the non-private ones can also be
     * read by other classes in the package.
     */
    static final String DATE_KEYWORD = _bundle.get("FILTER_KEYWORD_DATE");
    static final String TYPE_KEYWORD = _bundle.get("FILTER_KEYWORD_TYPE");
    static final String CONNECTION_KEYWORD = _bundle.get("FILTER_KEYWORD_CONNECTION");
    static final String CONNECTION_NAME_KEYWORD = _bundle.get("FILTER_KEYWORD_CONNECTION_NAME");
    static final String USER_KEYWORD = _bundle.get("FILTER_KEYWORD_USER");
    static final String SEVERITY_KEYWORD = _bundle.get("FILTER_KEYWORD_SEVERITY");
    static final String BLOCKEDTIME_KEYWORD = _bundle.get("FILTER_KEYWORD_BLOCKEDTIME");
    static final String EXECUTIONTIME_KEYWORD = _bundle.get("FILTER_KEYWORD_EXECUTIONTIME");
    private static final String TODAY_KEYWORD = _bundle.get("FILTER_KEYWORD_TODAY");
    private static final String YESTERDAY_KEYWORD = _bundle.get("FILTER_KEYWORD_YESTERDAY");
    /**
     * Multi-word phrases are split on single spaces so they can be compared token by token by
     * matches(TokenQueue, String[]).
     */
    private static final String[] THIS_WEEK_KEYWORDS = _bundle.get("FILTER_KEYWORD_THIS_WEEK").split(" ");
    private static final String[] LAST_WEEK_KEYWORDS = _bundle.get("FILTER_KEYWORD_LAST_WEEK").split(" ");
    private static final String BLOCKED_KEYWORD = _bundle.get("FILTER_KEYWORD_BLOCKED");
    private static final String FROM_KEYWORD = _bundle.get("FILTER_KEYWORD_FROM");
    private static final String TO_KEYWORD = _bundle.get("FILTER_KEYWORD_TO");
    private static final String CONTAINS_KEYWORD = _bundle.get("FILTER_KEYWORD_CONTAINS");
    private static final String AND_KEYWORD = _bundle.get("FILTER_KEYWORD_AND");
    private static final String BETWEEN_KEYWORD = _bundle.get("FILTER_KEYWORD_BETWEEN");
    static final String STATE_KEYWORD = _bundle.get("FILTER_KEYWORD_STATE");
    private static final String RUNNING_KEYWORD = _bundle.get("FILTER_KEYWORD_RUNNING");
    private static final String FAILED_KEYWORD = _bundle.get("FILTER_KEYWORD_FAILED");

    /**
     * Value required by a state clause; read by matches and returned by getRequiredState.
     */
    enum State {
        RUNNING,
        BLOCKED,
        FAILED,
    }

    /**
     * One appinfo.KEY clause with either = or the contains keyword; all such constraints must hold
     * for an operation to pass.
     */
    private static class AppInfoConstraint {
        final Key key;
        final String value;
        final ComparisonType comparisonType;

    	/**
    	 * Constant names are what the parser matches after upper-casing the text after the appinfo
    	 * prefix, and appInfoMatches compares them, ignoring case, with the keys in the AppInfo
    	 * string.
    	 */
    	enum Key {
            API,
            APPINFO,
            EXE,
            HOST,
            IP,
            OS,
            OSUSER,
            PID,
            THREAD,
            TIMEZONEADJUSTMENT,
            VERSION,
        }

        AppInfoConstraint(Key key, String value, ComparisonType comparisonType) {
            this.key = key;
            this.value = value;
            this.comparisonType = comparisonType;
        }
    }

    /**
     * getOperator yields the relational kinds from the one-character tokens, and CONTAINS comes
     * from the contains keyword in appinfo and connection-name clauses.
     */
    private enum ComparisonType {
    	EQUALS,
        NOT_EQUALS,
        LESS_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        IN_DATE_RANGE,
        CONTAINS;
    }

    /**
     * Named severity bands with inclusive bounds; a clause severity = warning, for example, keeps
     * operations whose severity lies in 101..150. Parsing looks a band up by its constant name, so
     * the localized text is used only for display.
     */
    private enum SeverityClass {
        ALWAYS(0, 0, "FILTER_KEYWORD_ALWAYS"),
        CRITICAL(1, 50, "FILTER_KEYWORD_CRITICAL"),
        ERROR(51, 100, "FILTER_KEYWORD_ERROR"),
        WARNING(101, 150, "FILTER_KEYWORD_WARNING"),
        INFORMATION(151, 200, "FILTER_KEYWORD_INFORMATION"),
        DEBUG(201, 255, "FILTER_KEYWORD_DEBUG");

        final int min;
        final int max;
        private String _localizedText;

        /**
         * Reads the outer class's static bundle, which is already initialized because that field
         * precedes every use of this enum.
         */
        SeverityClass(int min, int max, String key) {
            this.min = min;
            this.max = max;
            _localizedText = _bundle.get(key);
        }

        /**
         * Returns the localized label, not the constant name that Enum.valueOf matches on.
         */
        public String toString() {
            return _localizedText;
        }
    }

    /**
     * Selects which duration an AttributeCriteria is measured against: total blocked time or
     * elapsed execution time.
     */
    private enum Attribute {
        BLOCKED_TIME,
        EXECUTION_TIME,
    }

    /**
     * Every constraint in this list must hold; the others below are ORed within their own list.
     */
    private ArrayList<AppInfoConstraint> _appInfoConstraints = new ArrayList<AppInfoConstraint>();
    /**
     * Lowercased terms; matches requires each one to appear as a substring of the operation's
     * text.
     */
    private ArrayList<String> _plainText = new ArrayList<String>();
    /**
     * Type names from a type clause; an operation passes if it matches any of them.
     */
    private ArrayList<String> _operationTypes = new ArrayList<String>();
    /**
     * Connection IDs kept as typed; compared exactly against Operation.formatConnectionID output.
     */
    private ArrayList<String> _connectionIDs = new ArrayList<String>();
    private ArrayList<String> _users = new ArrayList<String>();
    /**
     * One comparison type covers all names, and each connection-name clause overwrites it, so a
     * later contains clause turns earlier exact names into substring tests.
     */
    private ArrayList<String> _connectionNames = new ArrayList<String>();
    private ComparisonType _connectionNameComparisonType = ComparisonType.EQUALS;
    /**
     * Duration criteria in milliseconds; matches requires all of them.
     */
    private ArrayList<AttributeCriteria> _attributeCriteria = new ArrayList<AttributeCriteria>();

    private int _severity = -1; // -1 indicates missing criterion
    /**
     * Set by severity = followed by a band name; checked separately from _severity, so a filter
     * can carry both and must satisfy both.
     */
    private ParsedFilter.SeverityClass _severityClass;
    /**
     * Only consulted when _severity is not -1; both are assigned together by the parser.
     */
    private ComparisonType _severityComparisonType;
    /**
     * Inclusive bounds from a date clause; every branch that sets one also sets the other, and a
     * later date clause replaces both.
     */
    private Calendar _startTime;
    private Calendar _endTime;
    /**
     * Inclusive bounds from a between clause; kept apart from the date-clause range and reported
     * by getTimeInterval as past time.
     */
    private Date _intervalStart;
    private Date _intervalEnd;
    /**
     * Null when the filter has no state clause, which leaves state unchecked.
     */
    private State _state;

    /**
     * A single duration condition; the parser fills lValue in milliseconds, and the matching
     * methods read only attribute, comparisonType and lValue.
     */
    private static class AttributeCriteria {
        final Attribute attribute;
        final ComparisonType comparisonType;
        final String sValue;
        final long lValue;
        final Date start;
        final Date end;

        /**
         * String form: lValue stays 0 and the date bounds stay null.
         */
        AttributeCriteria(Attribute attribute, ComparisonType comparisonType, String value) {
            this.attribute = attribute;
            this.comparisonType = comparisonType;
            this.sValue = value;
            lValue = 0L;
            start = null;
            end = null;
        }

        /**
         * Numeric form used by the parser, with the value already converted to milliseconds.
         */
        AttributeCriteria(Attribute attribute, ComparisonType comparisonType, long value) {
            this.attribute = attribute;
            this.comparisonType = comparisonType;
            this.sValue = null;
            lValue = value;
            start = end = null;
        }
    }

    /**
     * Consumes tokens phrase by phrase. Each branch checks the current token plus lookahead, and
     * getRemaining guards every peek. A branch that recognizes its phrase skips the tokens it used
     * and continues; otherwise control falls to later branches and finally to plain text. After
     * get, peek(1) is the next unread token. Scalar criteria such as state, severity and time
     * ranges are overwritten by later clauses, while list criteria accumulate.
     */
    ParsedFilter(String text) {
        assert text != null;

        ArrayList<String> tokens = getTokens(text);
        TokenQueue queue = new TokenQueue(tokens);

        tokenLoop:
        while (queue.getRemaining() > 0) {
            String token = queue.get();

            // Needs the operator and a value after the key token; substring(8) drops the
            // eight-character appinfo prefix, so appinfo.Host becomes HOST.
            if (token.toUpperCase(Locale.ENGLISH).startsWith("APPINFO.") && queue.getRemaining() >= 2 && (queue.peek(1).equals("=") || queue.peek(1).equalsIgnoreCase(CONTAINS_KEYWORD))) {
                // appInfoKey = value
                String key = token.substring(8).toUpperCase();
                try {
                    // Runs before any token is consumed, so an unknown key throws with the queue
                    // untouched, and the token goes on through the later branches as ordinary
                    // text.
                    AppInfoConstraint.Key keyEnum = Enum.valueOf(AppInfoConstraint.Key.class, key);
    
                    ComparisonType comparisonType;
                    // Consumes the operator; anything other than = was already confirmed to be the
                    // contains keyword.
                    if (queue.get().equals("=")) {
                        comparisonType = ComparisonType.EQUALS;
                    } else {
                        comparisonType = ComparisonType.CONTAINS;
                    }
                    String value = queue.get();
                    _appInfoConstraints.add(new AppInfoConstraint(keyEnum, value, comparisonType));
                    continue;
                } catch (java.lang.IllegalArgumentException e) {
                	// We are using a try-catch to see whether the given string is in the enumeration.  Not exceptional.
                }
            }

            // After the = a value is taken, and the loop continues only while a comma is followed
            // by another token. With the type keyword followed by = a , b the list gains a and b;
            // a trailing comma with nothing after it is left in the queue and later becomes plain
            // text.
            if (token.equalsIgnoreCase(TYPE_KEYWORD) && queue.getRemaining() >= 2 && queue.peek(1).equals("=")) {
                // type = value or type = value1, value2, etc.
                queue.skip(1);
                while (true) {
                    token = queue.get(); 
                    _operationTypes.add(token);
                    if (queue.getRemaining() < 2 || !queue.peek(1).equals(",")) {
                        break;
                    }
                    queue.skip(1);
                }
                continue;
            }

            // Same list grammar as the type clause, collecting connection IDs.
            if (token.equalsIgnoreCase(CONNECTION_KEYWORD) && queue.getRemaining() >= 2 && queue.peek(1).equals("=")) {
                // connection = value or connection = value1, value2, etc.
                queue.skip(1);
                while (true) {
                    token = queue.get(); 
                    _connectionIDs.add(token);
                    if (queue.getRemaining() < 2 || !queue.peek(1).equals(",")) {
                        break;
                    }
                    queue.skip(1);
                }
                continue;
            }

            // The operator token decides whether every collected name is compared exactly or as a
            // substring.
            if (token.equalsIgnoreCase(CONNECTION_NAME_KEYWORD) && queue.getRemaining() >= 2 && (queue.peek(1).equals("=") || queue.peek(1).equalsIgnoreCase(CONTAINS_KEYWORD))) {
                // name = value or name = value1, value2, etc.
                _connectionNameComparisonType = (queue.peek(1).equals("=")) ? ComparisonType.EQUALS : ComparisonType.CONTAINS;
                // Skips the = or the contains keyword; the value loop below is the same as in the
                // type clause.
                queue.skip(1);
                while (true) {
                    token = queue.get(); 
                    _connectionNames.add(token);
                    if (queue.getRemaining() < 2 || !queue.peek(1).equals(",")) {
                        break;
                    }
                    queue.skip(1);
                }
                continue;
            }

            // Same list grammar as the type clause, collecting user names.
            if (token.equalsIgnoreCase(USER_KEYWORD) && queue.getRemaining() >= 2 && queue.peek(1).equals("=")) {
                // user = value or user = value1, value2, etc.
                queue.skip(1);
                while (true) {
                    token = queue.get(); 
                    _users.add(token);
                    if (queue.getRemaining() < 2 || !queue.peek(1).equals(",")) {
                        break;
                    }
                    queue.skip(1);
                }
                continue;
            }

            // peek(2) is safe because at least two tokens remain. If the value is not one of the
            // three state words nothing is consumed, and the keyword falls through to later
            // branches.
            if (token.equalsIgnoreCase(STATE_KEYWORD) && queue.getRemaining() >= 2 && queue.peek(1).equals("=")) {
                if (queue.peek(2).equalsIgnoreCase(RUNNING_KEYWORD)) {
                    _state = State.RUNNING;
                    queue.skip(2);
                    continue;
                } else if (queue.peek(2).equalsIgnoreCase(BLOCKED_KEYWORD)) {
                    _state = State.BLOCKED;
                    queue.skip(2);
                    continue;
                } else if (queue.peek(2).equalsIgnoreCase(FAILED_KEYWORD)) {
                    _state = State.FAILED;
                    queue.skip(2);
                    continue;
                }
            }

            // Tries five shapes in turn and takes the first whose tokens all parse. For example,
            // between 9 am and 5 pm fails the first shape because peek(2) is am, then fits the
            // second, giving 09:00 to 17:00 today. If no shape fits, the keyword continues to
            // later branches and usually becomes plain text.
            if (token.equalsIgnoreCase(BETWEEN_KEYWORD)) {
                // Bare times resolve to today's date through parseTime; unlike the date clause's
                // from/to, there is no rollover when the start time is after the end time.
                if (queue.getRemaining() >= 3 && queue.peek(2).equalsIgnoreCase(AND_KEYWORD)) {
                    // between <time> and <time>
                    Calendar cal1 = parseTime(queue.peek(1), null);
                    Calendar cal2 = parseTime(queue.peek(3), null);
                    if (cal1 != null && cal2 != null) {
                        _intervalStart= cal1.getTime();
                        _intervalEnd = cal2.getTime();

                        queue.skip(3);
                        continue;
                    }
                }

                // Time with an am/pm marker on both sides, seven source words in total counting
                // the keyword.
                if (queue.getRemaining() >= 5
                        && (queue.peek(2).equalsIgnoreCase("am") || queue.peek(2).equalsIgnoreCase("pm"))
                        && queue.peek(3).equalsIgnoreCase(AND_KEYWORD)
                        && (queue.peek(5).equalsIgnoreCase("am") || queue.peek(5).equalsIgnoreCase("pm"))) {
                    // between <time> <am/pm> and <time> <am/pm>
                    Calendar cal1 = parseTime(queue.peek(1), queue.peek(2));
                    Calendar cal2 = parseTime(queue.peek(4), queue.peek(5));
                    if (cal1 != null && cal2 != null) {
                        _intervalStart= cal1.getTime();
                        _intervalEnd = cal2.getTime();

                        queue.skip(5);
                        continue;
                    }
                }

                // Reached when the tokens around the and keyword are not times, for example two
                // yyyy-mm-dd dates; parseTime rejects those because the dashes stop parseInt.
                if (queue.getRemaining() >= 3 && queue.peek(2).equalsIgnoreCase(AND_KEYWORD)) {
                    // between <date> and <date>
                    Date date1 = parseDate(queue.peek(1));
                    Date date2 = parseDate(queue.peek(3));
                    if (date1 != null && date2 != null) {
                        // From the start of the first day to the end of the last.
                        _intervalStart= date1;
                        Calendar temp = Calendar.getInstance();
                        temp.setTime(date2);
                        temp.set(Calendar.HOUR_OF_DAY, 23);
                        temp.set(Calendar.MINUTE, 59);
                        temp.set(Calendar.SECOND, 59);
                        temp.set(Calendar.MILLISECOND, 999);
                        _intervalEnd = temp.getTime();

                        queue.skip(3);
                        continue;
                    }
                }

                // The and keyword sits third here, so the earlier shapes, which expect it second,
                // never claim these tokens.
                if (queue.getRemaining() >= 5
                        && queue.peek(3).equalsIgnoreCase(AND_KEYWORD)) {
                    // between <date> <time> and <date> <time>
                    Date date1 = parseDate(queue.peek(1));
                    Calendar cal1 = parseTime(queue.peek(2), null);
                    Date date2 = parseDate(queue.peek(4));
                    Calendar cal2 = parseTime(queue.peek(5), null);
                    if (date1 != null && date2 != null && cal1 != null && cal2 != null) {
                        // Takes the calendar day from parseDate and copies only the time-of-day
                        // fields from the parsed time, because parseTime's own date is today.
                        Calendar temp = Calendar.getInstance();
                        temp.setTime(date1);
                        temp.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal1.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal1.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal1.get(Calendar.MILLISECOND));
                        _intervalStart = temp.getTime();

                        temp = Calendar.getInstance();
                        temp.setTime(date2);
                        temp.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal2.get(Calendar.MILLISECOND));
                        _intervalEnd = temp.getTime();
    
                        queue.skip(5);
                        continue;
                    }
                }

                // Like the previous shape, with an am/pm marker after each time, so the and
                // keyword is fourth and seven tokens are needed.
                if (queue.getRemaining() >= 7
                        && (queue.peek(3).equalsIgnoreCase("am") || queue.peek(3).equalsIgnoreCase("pm"))
                        && queue.peek(4).equalsIgnoreCase(AND_KEYWORD)
                        && (queue.peek(7).equalsIgnoreCase("am") || queue.peek(7).equalsIgnoreCase("pm"))) {
                    // between <date> <time> <am/pm> and <date> <time> <am/pm>
                    Date date1 = parseDate(queue.peek(1));
                    Calendar cal1 = parseTime(queue.peek(2), queue.peek(3));
                    Date date2 = parseDate(queue.peek(5));
                    Calendar cal2 = parseTime(queue.peek(6), queue.peek(7));
                    if (date1 != null && date2 != null && cal1 != null && cal2 != null) {
                        Calendar temp = Calendar.getInstance();
                        temp.setTime(date1);
                        temp.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal1.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal1.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal1.get(Calendar.MILLISECOND));
                        _intervalStart = temp.getTime();

                        temp = Calendar.getInstance();
                        temp.setTime(date2);
                        temp.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal2.get(Calendar.MILLISECOND));
                        _intervalEnd = temp.getTime();
    
                        queue.skip(7);
                        continue;
                    }
                }
            }

            // The keyword and = are consumed here. If no form below matches, the value token
            // becomes the current token and continues through the severity, time and plain-text
            // checks, and the keyword itself is dropped.
            if (token.equalsIgnoreCase(DATE_KEYWORD) && queue.getRemaining() >= 2 && queue.peek(1).equals("=")) {
                // date = something
                queue.skip(1);
                token = queue.get();
                if (token.equalsIgnoreCase(TODAY_KEYWORD)) {
                    // Calendar.getInstance gives the current moment, so zeroing the time fields
                    // yields today's midnight, and the end is set to 23:59:59.999 the same day.
                    _startTime = Calendar.getInstance();
                    _startTime.set(Calendar.HOUR_OF_DAY, 0);
                    _startTime.set(Calendar.MINUTE, 0);
                    _startTime.set(Calendar.SECOND, 0);
                    _startTime.set(Calendar.MILLISECOND, 0);

                    _endTime = Calendar.getInstance();
                    _endTime.set(Calendar.HOUR_OF_DAY, 23);
                    _endTime.set(Calendar.MINUTE, 59);
                    _endTime.set(Calendar.SECOND, 59);
                    _endTime.set(Calendar.MILLISECOND, 999);
                    continue;
                } else if (token.equalsIgnoreCase(YESTERDAY_KEYWORD)) {
                    _startTime = Calendar.getInstance();
                    // Moving back a day before clearing the time lets Calendar handle month and
                    // year boundaries.
                    _startTime.add(Calendar.DAY_OF_MONTH, -1);
                    _startTime.set(Calendar.HOUR_OF_DAY, 0);
                    _startTime.set(Calendar.MINUTE, 0);
                    _startTime.set(Calendar.SECOND, 0);
                    _startTime.set(Calendar.MILLISECOND, 0);

                    _endTime = Calendar.getInstance();
                    _endTime.add(Calendar.DAY_OF_MONTH, -1);
                    _endTime.set(Calendar.HOUR_OF_DAY, 23);
                    _endTime.set(Calendar.MINUTE, 59);
                    _endTime.set(Calendar.SECOND, 59);
                    _endTime.set(Calendar.MILLISECOND, 999);
                    continue;
                } else if (matches(queue, THIS_WEEK_KEYWORDS)) {
                    queue.skip(THIS_WEEK_KEYWORDS.length - 1);
                    _startTime = Calendar.getInstance();
                    // Setting DAY_OF_WEEK to the locale's first weekday moves the calendar to that
                    // day within the current week.
                    _startTime.set(Calendar.DAY_OF_WEEK, _startTime.getFirstDayOfWeek());
                    _startTime.set(Calendar.HOUR_OF_DAY, 0);
                    _startTime.set(Calendar.MINUTE, 0);
                    _startTime.set(Calendar.SECOND, 0);
                    _startTime.set(Calendar.MILLISECOND, 0);

                    _endTime = Calendar.getInstance();
                    // The last day is Sunday for weeks starting on Monday and Saturday otherwise,
                    // then pushed to its last millisecond.
                    _endTime.set(Calendar.DAY_OF_WEEK, (_endTime.getFirstDayOfWeek() == Calendar.MONDAY) ? Calendar.SUNDAY : Calendar.SATURDAY);
                    _endTime.set(Calendar.HOUR_OF_DAY, 23);
                    _endTime.set(Calendar.MINUTE, 59);
                    _endTime.set(Calendar.SECOND, 59);
                    _endTime.set(Calendar.MILLISECOND, 999);
                    continue;
                } else if (matches(queue, LAST_WEEK_KEYWORDS)) {
                    queue.skip(LAST_WEEK_KEYWORDS.length - 1);
                    _startTime = Calendar.getInstance();
                    _startTime.set(Calendar.DAY_OF_WEEK, _startTime.getFirstDayOfWeek());
                    _startTime.set(Calendar.HOUR_OF_DAY, 0);
                    _startTime.set(Calendar.MINUTE, 0);
                    _startTime.set(Calendar.SECOND, 0);
                    _startTime.set(Calendar.MILLISECOND, 0);
                    // Both bounds are built exactly as for this week and then moved back seven
                    // days.
                    _startTime.add(Calendar.DAY_OF_MONTH, -7);  // one week earlier than 'this week'

                    _endTime = Calendar.getInstance();
                    _endTime.set(Calendar.DAY_OF_WEEK, (_endTime.getFirstDayOfWeek() == Calendar.MONDAY) ? Calendar.SUNDAY : Calendar.SATURDAY);
                    _endTime.set(Calendar.HOUR_OF_DAY, 23);
                    _endTime.set(Calendar.MINUTE, 59);
                    _endTime.set(Calendar.SECOND, 59);
                    _endTime.set(Calendar.MILLISECOND, 999);
                    _endTime.add(Calendar.DAY_OF_MONTH, -7);  // one week earlier than 'this week'
                    continue;
                } else if (token.equalsIgnoreCase(FROM_KEYWORD) && queue.getRemaining() >= 3 && queue.peek(2).equalsIgnoreCase(TO_KEYWORD)) {
                    // date = from ... to ...
                    String date1 = queue.peek(1);
                    String date2 = queue.peek(3);
                    Date start = parseDate(date1);
                    Date end = parseDate(date2);
                    if (start != null && end != null) {
                        queue.skip(3);
                        _startTime = Calendar.getInstance();
                        _startTime.setTime(start);
                        _startTime.set(Calendar.HOUR_OF_DAY, 0);
                        _startTime.set(Calendar.MINUTE, 0);
                        _startTime.set(Calendar.SECOND, 0);
                        _startTime.set(Calendar.MILLISECOND, 0);

                        _endTime = Calendar.getInstance();
                        _endTime.setTime(end);
                        _endTime.set(Calendar.HOUR_OF_DAY, 23);
                        _endTime.set(Calendar.MINUTE, 59);
                        _endTime.set(Calendar.SECOND, 59);
                        _endTime.set(Calendar.MILLISECOND, 999);

                        continue;
                    } else {
                        Calendar cal1 = parseTime(date1, null);
                        Calendar cal2 = parseTime(date2, null);
                        if (cal1 != null && cal2 != null) {
                            queue.skip(3);
                            // A start after the end is read as crossing midnight. From 22 to 2
                            // gives today 22:00 and today 02:00, so the start moves to yesterday
                            // 22:00.
                            if (cal1.after(cal2)) {
                                cal1.add(Calendar.DAY_OF_MONTH, -1);
                            }
                            _startTime = cal1;
                            _endTime = cal2;
                            continue;
                        }
                    }
                } else if (token.equalsIgnoreCase(FROM_KEYWORD) && queue.getRemaining() >= 5
                        && (queue.peek(2).equalsIgnoreCase("am") || queue.peek(2).equalsIgnoreCase("pm"))
                        && queue.peek(3).equalsIgnoreCase(TO_KEYWORD)
                        && (queue.peek(5).equalsIgnoreCase("am") || queue.peek(5).equalsIgnoreCase("pm"))) {
                    // date = from ... am to ... pm
                    String time1 = queue.peek(1);
                    String time1AmPm = queue.peek(2);
                    String time2 = queue.peek(4);
                    String time2AmPm = queue.peek(5);
                    Calendar cal1 = parseTime(time1, time1AmPm);
                    Calendar cal2 = parseTime(time2, time2AmPm);
                    if (cal1 != null && cal2 != null) {
                        queue.skip(5);

                        if (cal1.after(cal2)) {
                            cal1.add(Calendar.DAY_OF_MONTH, -1);
                        }
                        _startTime = cal1;
                        _endTime = cal2;
                        continue;
                    }
                } else if (token.equalsIgnoreCase(FROM_KEYWORD) && queue.getRemaining() >= 5
                        && queue.peek(3).equalsIgnoreCase(TO_KEYWORD)) {
                    // date = from ... time ... to ... time ...
                    String date1 = queue.peek(1);
                    String time1 = queue.peek(2);
                    String date2 = queue.peek(4);
                    String time2 = queue.peek(5);
                    Calendar cal1 = parseTime(time1, null);
                    Calendar cal2 = parseTime(time2, null);
                    Date startDate = parseDate(date1);
                    Date endDate = parseDate(date2);
                    if (cal1 != null && cal2 != null && startDate != null && endDate != null) {
                        queue.skip(5);
                        Calendar temp = Calendar.getInstance();
                        temp.setTime(startDate);
                        temp.set(Calendar.HOUR_OF_DAY, cal1.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal1.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal1.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal1.get(Calendar.MILLISECOND));
                        _startTime = temp;

                        temp = Calendar.getInstance();
                        temp.setTime(endDate);
                        temp.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
                        temp.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
                        temp.set(Calendar.SECOND, cal2.get(Calendar.SECOND));
                        temp.set(Calendar.MILLISECOND, cal2.get(Calendar.MILLISECOND));
                        _endTime = temp;
                        continue;
                    }
                } else {
                    // Uses the default locale's weekday names, so the accepted day names follow
                    // that locale.
                    String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();

                    // This loop starts at one since the first element of weekdays is empty.

                    for (int i = 1; i < weekdays.length; ++i) {
                        // The index equals the Calendar DAY_OF_WEEK constant for that name, which
                        // is why it can be passed to set as it is.
                        if (weekdays[i].equalsIgnoreCase(token)) {
                            // date = weekday
                            _startTime = Calendar.getInstance();
                            _startTime.set(Calendar.DAY_OF_WEEK, i);
                            _startTime.set(Calendar.HOUR_OF_DAY, 0);
                            _startTime.set(Calendar.MINUTE, 0);
                            _startTime.set(Calendar.SECOND, 0);
                            _startTime.set(Calendar.MILLISECOND, 0);

                            _endTime = Calendar.getInstance();
                            _endTime.set(Calendar.DAY_OF_WEEK, i);
                            _endTime.set(Calendar.HOUR_OF_DAY, 23);
                            _endTime.set(Calendar.MINUTE, 59);
                            _endTime.set(Calendar.SECOND, 59);
                            _endTime.set(Calendar.MILLISECOND, 999);

                            // If that weekday is still ahead in the current week, both bounds move
                            // back seven days to its latest past occurrence; today's own name
                            // stays today, because its midnight is already past.
                            if (_startTime.after(Calendar.getInstance())) {
                                _startTime.add(Calendar.DAY_OF_MONTH, -7); // get last week
                                _endTime.add(Calendar.DAY_OF_MONTH, -7); // get last week
                            }

                            // The labeled continue is needed because a plain continue would only
                            // advance the weekday loop.
                            continue tokenLoop;
                        }
                    }

                    // A lone yyyy-mm-dd covers that whole day from midnight to 23:59:59.999.
                    Date date = parseDate(token);
                    if (date != null) {
                        // date is yyyy-mm-dd
                        _startTime = Calendar.getInstance();
                        _startTime.setTime(date);
                        _startTime.set(Calendar.HOUR_OF_DAY, 0);
                        _startTime.set(Calendar.MINUTE, 0);
                        _startTime.set(Calendar.SECOND, 0);
                        _startTime.set(Calendar.MILLISECOND, 0);

                        _endTime = Calendar.getInstance();
                        _endTime.setTime(date);
                        _endTime.set(Calendar.HOUR_OF_DAY, 23);
                        _endTime.set(Calendar.MINUTE, 59);
                        _endTime.set(Calendar.SECOND, 59);
                        _endTime.set(Calendar.MILLISECOND, 999);
                        continue;
                    }
                }
            }

            if (token.equalsIgnoreCase(SEVERITY_KEYWORD) && queue.getRemaining() >= 2) {
                // severity = information or severity = 100
                // severity < 100
                queue.mark();
                ComparisonType comparisonType = getOperator(queue);
                if (comparisonType == null) {
                    queue.release();
                    _plainText.add(token.toLowerCase());
                    continue;
                }

                // If the operator used up the last tokens, nothing is released, and the keyword
                // still reaches the plain-text step at the end of the loop.
                if (queue.getRemaining() > 0) {
                    String value = queue.get();
                    // A band name is accepted only with =; severity = error selects 51..100, while
                    // severity < error fails parseInt below and becomes text.
                    if (comparisonType == ComparisonType.EQUALS) {
                        try {
                            _severityClass = Enum.valueOf(ParsedFilter.SeverityClass.class, value.toUpperCase());
                            continue;
                        } catch (java.lang.IllegalArgumentException e) {
                        	// We are using a try-catch to see whether the given string is in the enumeration.  Not exceptional.
                        }
                    }

                    int severity;
                    try {
                        severity = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        queue.release();
                        _plainText.add(token.toLowerCase());
                        continue;
                    }

                    // 0..255 is the span covered by the SeverityClass bands; an out-of-range
                    // number is treated like unparsable text.
                    if (severity < 0 || severity > 255) {
                        queue.release();
                        _plainText.add(token.toLowerCase());
                        continue;
                    }

                    _severity = severity;
                    _severityComparisonType = comparisonType;
                    continue;
                }
            }
            
            // The literal word time is an alias for execution time, and the blocked keyword also
            // names blocked time here; state = blocked never reaches this point because the state
            // branch consumes it first.
            if ((token.equalsIgnoreCase(EXECUTIONTIME_KEYWORD) || token.equalsIgnoreCase("time") ||
                 token.equalsIgnoreCase(BLOCKED_KEYWORD) || token.equalsIgnoreCase(BLOCKEDTIME_KEYWORD))
                    && queue.getRemaining() >= 2) {
                // time > 1 second
                // executionTime >= 500 ms
                // blockedTime < 15 minutes
                queue.mark();
                ComparisonType comparisonType = getOperator(queue);
                // A two-token operator may take the last tokens, leaving no number.
                if (comparisonType == null || queue.getRemaining() == 0) {
                    queue.release();
                    _plainText.add(token.toLowerCase());
                    continue;
                }

                String numberText = queue.get();
                long multiplier;
                // peek(1) is the token after the number; a known unit is consumed, anything else
                // is left for the next iteration. Examples: time > 1.5 s gives 1500, and blocked <
                // 15 minutes gives 900000.
                if (queue.getRemaining() >= 1) {
                    multiplier = getMultiplierForUnit(queue.peek(1));
                    if (multiplier == -1) {
                        multiplier = 1;  // default is milliseconds
                    } else {
                        queue.skip(1);
                    }
                } else {
                    multiplier = 1;  // default is milliseconds
                }

                long time;
                try {
                    // The number is parsed as a float, scaled to milliseconds and rounded; a parse
                    // failure rewinds past any consumed unit token.
                    time = Math.round(Float.parseFloat(numberText) * multiplier);
                } catch (NumberFormatException e) {
                    queue.release();
                    _plainText.add(token.toLowerCase());
                    continue;
                }

                // Chooses the attribute from the keyword that opened the clause.
                if (token.equalsIgnoreCase(EXECUTIONTIME_KEYWORD) || token.equalsIgnoreCase("time")) {
                    _attributeCriteria.add(new AttributeCriteria(ParsedFilter.Attribute.EXECUTION_TIME, comparisonType, time));
                } else if (token.equalsIgnoreCase(BLOCKEDTIME_KEYWORD) || token.equalsIgnoreCase(BLOCKED_KEYWORD)) {
                    _attributeCriteria.add(new AttributeCriteria(ParsedFilter.Attribute.BLOCKED_TIME, comparisonType, time));
                }
                continue;
            }

            // Reached by any token no branch consumed; lowercased here so matches can compare
            // against lowercased operation text.
            _plainText.add(token.toLowerCase());
        }
    }

    /**
     * words[0] is compared with peek(0), the token already taken by get, so only words.length - 1
     * unread tokens are needed, which the first check enforces.
     */
    private boolean matches(TokenQueue queue, String[] words) {
        if (queue.getRemaining() + 1 < words.length) {
            return false;
        }

        for (int i = 0; i < words.length; ++i) {
            if (!queue.peek(i).equalsIgnoreCase(words[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads h, h:m, h:m:s or h:m:s.ms, and either separator may appear anywhere, so 9.30 is 09:30.
     * With a marker, 12 am becomes 0 and pm adds 12 to hours below 12; any marker other than am
     * counts as pm. So 7:05 pm gives 19:05:00.000 on today's date. Null on more than four parts, a
     * non-number, or a field out of range.
     */
    private Calendar parseTime(String text, String amPm) {
        int hours;
        int minutes = 0;
        int seconds = 0;
        int milliseconds = 0;

        String[] sections = text.split("[:\\.]");
        if (sections.length > 4) {
            return null;
        }

        try {
            hours = Integer.parseInt(sections[0]);
            if (amPm != null) {
                if (amPm.equalsIgnoreCase("am")) {
                    if (hours == 12) {
                        hours = 0;
                    }
                } else {
                    if (hours < 12) {
                        hours += 12;
                    }
                }
            }
            // The range check runs after the am/pm conversion, so it tests the 24-hour value.
            if (hours < 0 || hours > 23) {
                return null;
            }
            if (sections.length > 1) {
                minutes = Integer.parseInt(sections[1]);
                if (minutes < 0 || minutes > 59) {
                    return null;
                }

                if (sections.length > 2) {
                    seconds = Integer.parseInt(sections[2]);
                    if (seconds < 0 || seconds > 59) {
                        return null;
                    }

                    if (sections.length > 3) {
                        milliseconds = Integer.parseInt(sections[3]);
                        if (milliseconds < 0 || milliseconds > 999) {
                            return null;
                        }
                    }
                }
            }

            // The calendar keeps the current date; callers that need another day copy these fields
            // onto it.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, seconds);
            cal.set(Calendar.MILLISECOND, milliseconds);

            return cal;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts only yyyy-mm-dd, exactly 10 characters with dashes at positions 4 and 7. The result
     * is the start of that day.
     */
    private Date parseDate(String text) {
        Date date = null;

        // The length and dash checks come first, so substring and charAt below cannot go out of
        // bounds.
        if (text.length() != 10) {
            return null;
        }

        if (text.charAt(4) != '-' || text.charAt(7) != '-') {
            return null;
        }

        try {
            int year = Integer.parseInt(text.substring(0, 4));
            int month = Integer.parseInt(text.substring(5, 7));
            int day = Integer.parseInt(text.substring(8, 10));
            // The day is only checked against 1..31, not the length of the given month.
            if (year < 1900 || month < 1 || month > 12 || day < 1 || day > 31) {
                return null;
            }

            Calendar c = Calendar.getInstance();
            // clear resets every field, including milliseconds from the current moment, so the
            // result is exactly midnight.
            c.clear();
            c.set(year, month - 1, day);

            date = c.getTime();
        } catch (NumberFormatException e) {
            return null;
        }

        return date;
    }

    /**
     * Consumes one operator token and also a following > or = when present, because getTokens
     * emits each symbol as a separate token: < then = gives LESS_THAN_OR_EQUAL, and < then > gives
     * NOT_EQUALS. Returns null for any other first token, but that token is already consumed, so
     * callers mark beforehand and release on null.
     */
    ComparisonType getOperator(TokenQueue queue) {
        ComparisonType comparisonType = null;
        String token = queue.get();
        String nextToken = null;
        if (queue.getRemaining() > 0) {
            nextToken = queue.peek(1);
            if (nextToken.equals(">") || nextToken.equals("=")) {
                queue.skip(1);
            } else {
                nextToken = null;
            }
        }
        if (token.equals("<")) {
            comparisonType = (nextToken != null && nextToken.equals(">")) ? ComparisonType.NOT_EQUALS :
                     (nextToken != null && nextToken.equals("=")) ? ComparisonType.LESS_THAN_OR_EQUAL : ComparisonType.LESS_THAN;
        } else if (token.equals(">")) {
            comparisonType = (nextToken != null && nextToken.equals("=")) ? ComparisonType.GREATER_THAN_OR_EQUAL : ComparisonType.GREATER_THAN;
        } else if (token.equals("=")) {
            comparisonType = ComparisonType.EQUALS;
        }

        return comparisonType;
    }

    /**
     * Cursor over the token list: get returns the token at the cursor and advances it,
     * getRemaining counts unread tokens, and mark/release save and restore a single position, so
     * marks do not nest.
     */
    static class TokenQueue {
        ArrayList<String> _tokens;
        private int _pos;
        private int _mark;

        TokenQueue(ArrayList<String> tokens) {
            _tokens = tokens;
            _pos = 0;
        }

        boolean hasMore() {
            return _pos < _tokens.size();
        }

        String get() {
            return _tokens.get(_pos++);
        }

        /**
         * Reads index pos + offset - 1: offset 1 is the next unread token and offset 0 the one
         * just returned by get. Nothing here checks bounds, so callers compare getRemaining with
         * the offset first.
         */
        String peek(int offset) {
            return _tokens.get(_pos + offset - 1);
        }

        int getRemaining() {
            return _tokens.size() - _pos;
        }

        void mark() {
            _mark = _pos;
        }

        void release() {
            _pos = _mark;
        }

        /**
         * Clamped so that skipping past the end leaves getRemaining at zero rather than negative.
         */
        void skip(int steps) {
            _pos += steps;
            if (_pos > _tokens.size()) {
                _pos = _tokens.size();
            }
        }
    }

    /**
     * Milliseconds per unit name, ignoring case; -1 tells the caller the token is not a unit and
     * must stay in the queue. For example h gives 3600000 and w gives 604800000.
     */
    private long getMultiplierForUnit(String units) {
        if (units.equalsIgnoreCase("ms")) {
            return 1;
        } else if (units.equalsIgnoreCase("s") || units.equalsIgnoreCase("seconds")) {
            return 1000;
        } else if (units.equalsIgnoreCase("m") || units.equalsIgnoreCase("minutes")) {
            return 60 * 1000;
        } else if (units.equalsIgnoreCase("h") || units.equalsIgnoreCase("hours")) {
            return 60L * 60L * 1000L;
        } else if (units.equalsIgnoreCase("d") || units.equalsIgnoreCase("days")) {
            return 24L * 60L * 60L * 1000L;
        } else if (units.equalsIgnoreCase("w") || units.equalsIgnoreCase("weeks")) {
            return 7L * 24L * 60L * 60L * 1000L;
        } else {
            return -1;
        }
    }

    /**
     * Returns the field itself, so a caller's changes to the list affect later calls to matches.
     */
    ArrayList<String> getPlainTextFilters() {
        return _plainText;
    }

    /**
     * Only the first execution-time criterion decides: its comparison returns at once, and the
     * break after the switch exits the loop for other comparison kinds. Null means there is no
     * such criterion, so callers can tell no constraint apart from a failed one.
     */
    Boolean executionTimeMatches(long executionTime) {
        for (AttributeCriteria criterion : _attributeCriteria) {
            if (criterion.attribute != Attribute.EXECUTION_TIME) {
                continue;
            }

            switch (criterion.comparisonType) {
                case EQUALS:
                    return executionTime == criterion.lValue;
                case NOT_EQUALS:
                    return executionTime != criterion.lValue;
                case LESS_THAN:
                    return executionTime < criterion.lValue;
                case LESS_THAN_OR_EQUAL:
                    return executionTime <= criterion.lValue;
                case GREATER_THAN:
                    return executionTime > criterion.lValue;
                case GREATER_THAN_OR_EQUAL:
                    return executionTime >= criterion.lValue;
            }
            break;
        }

        return null;
    }

    /**
     * Same rules as executionTimeMatches, applied to the first blocked-time criterion.
     */
    Boolean blockedTimeMatches(long blockedTime) {
        for (AttributeCriteria criterion : _attributeCriteria) {
            if (criterion.attribute != Attribute.BLOCKED_TIME) {
                continue;
            }

            switch (criterion.comparisonType) {
                case EQUALS:
                    return blockedTime == criterion.lValue;
                case NOT_EQUALS:
                    return blockedTime != criterion.lValue;
                case LESS_THAN:
                    return blockedTime < criterion.lValue;
                case LESS_THAN_OR_EQUAL:
                    return blockedTime <= criterion.lValue;
                case GREATER_THAN:
                    return blockedTime > criterion.lValue;
                case GREATER_THAN_OR_EQUAL:
                    return blockedTime >= criterion.lValue;
            }
            break;
        }

        return null;
    }

    /**
     * Null when no IDs were given. Otherwise the number is formatted through
     * Operation.formatConnectionID and compared exactly, case included, with each ID as typed.
     */
    Boolean connectionIDMatches(int connectionID) {
        if (_connectionIDs.isEmpty()) {
            return null;
        }
        String id = Operation.formatConnectionID(connectionID);
        for (String idFromFilter : _connectionIDs) {
            if (idFromFilter.equals(id)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Null when no names were given. Exact mode ignores case; contains mode lowercases both sides
     * and looks for a substring. name must be non-null, and matches checks that before calling.
     */
    Boolean connectionNameMatches(String name) {
        if (_connectionNames.isEmpty()) {
            return null;
        }

        for (String nameFromFilter : _connectionNames) {
            if (_connectionNameComparisonType == ComparisonType.EQUALS) {
                if (nameFromFilter.equalsIgnoreCase(name)) {
                    return Boolean.TRUE;
                }
            } else if (_connectionNameComparisonType == ComparisonType.CONTAINS) {
                if (name.toLowerCase().indexOf(nameFromFilter.toLowerCase()) != -1) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Both bounds are inclusive because before and after are strict. Only the date-clause range is
     * checked here, not a between interval.
     */
    Boolean dateMatches(Date date) {
        if (_startTime == null || _endTime == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.before(_startTime) || cal.after(_endTime)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Splits the AppInfo text on semicolons and, for each constraint, finds the first element
     * whose key matches. A failing value returns FALSE at once; a constraint whose key is absent
     * is passed over, so it counts as met.
     */
    Boolean appInfoMatches(String string) {
        if (_appInfoConstraints.isEmpty()) {
            return null;
        }

        String[] elements = string.split(";");

        for (AppInfoConstraint constraint : _appInfoConstraints) {
            for (String element : elements) {
                String key = constraint.key.toString();
                // The character right after the key must be =, so the key HOST does not match an
                // element such as HOSTNAME=x, where that character is N.
                if (element.length() > key.length() && element.regionMatches(true, 0, key, 0, key.length())
                                                    && element.charAt(key.length()) == '=') {
                    String value = element.substring(key.length() + 1);
                    if ((constraint.comparisonType == ComparisonType.EQUALS && !constraint.value.equalsIgnoreCase(value))
                            || (constraint.comparisonType == ComparisonType.CONTAINS && value.toLowerCase().indexOf(constraint.value.toLowerCase()) == -1)) {
                        // If this appInfo constraint is not satisfied, the string doesn't match.
                        return Boolean.FALSE;
                    }

                    // This appInfo constraint is satisfied.  We can move on to the next constraint.
                    break;
                }
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Every criterion group that is present must pass, checked in the order below, and the first
     * failure returns false. Inside the type, connection, name and user groups any listed value is
     * enough, while plain-text terms, appinfo constraints and duration criteria must all hold.
     */
    boolean matches(Operation operation) {
        assert operation != null;

        if (!_plainText.isEmpty()) {
            // For plain text, we check the operation name and then the attribute names and values.
            StringBuilder sb = new StringBuilder();
            sb.append(operation.getName());
            if (operation instanceof ExecuteStatementOperation) {
                String sql = ((ExecuteStatementOperation)operation).getSQL();
                if (sql != null && !sql.isEmpty()) {
                    sb.append(' ');
                    sb.append(sql);
                }
            } else if (operation instanceof ExecutePreparedStatementOperation) {
                String sql = ((ExecutePreparedStatementOperation)operation).getSQL();
                if (sql != null && !sql.isEmpty()) {
                    sb.append(' ');
                    sb.append(sql);
                }
            } else {
                sb.append(' ');
                sb.append(operation.getTitleText());
            }

            OperationAttributeAndValue[] attributesAndValues = operation.getAttributesAndValues();
            if (attributesAndValues != null) {
                for (OperationAttributeAndValue attributeAndValue : attributesAndValues) {
                    sb.append(' ');
                    sb.append(attributeAndValue.name);
                    sb.append(' ');
                    sb.append(attributeAndValue.value);
                }
            }

            if (operation.getErrorCode() != 0) {
                sb.append(' ');
                sb.append(operation.getErrorMessage());
                sb.append(' ');
                sb.append(_bundle.get("OPERATION_BODY_ERROR_CODE", operation.getErrorCode()));
            }

            String string = sb.toString().toLowerCase();
            for (String text : _plainText) {
                boolean match = string.indexOf(text) != -1;
                if (!match) {
                    return false;
                }
            }
        }

        if (!_operationTypes.isEmpty()) {
            boolean match = false;
            for (String typeString : _operationTypes) {
                for (int i = 0; i < _operationClassAndKeyword.length; i += 2) {
                    // Compares exact classes, so a subclass does not match its parent's keyword.
                    if (operation.getClass() == _operationClassAndKeyword[i] &&
                            typeString.equalsIgnoreCase((String)_operationClassAndKeyword[i + 1])) {
                        match = true;
                        break;
                    }
                }
                // A user trace operation also matches when its own name equals the typed value
                // exactly, case included.
                if (!match && operation instanceof UserTraceOperation) {
                    if (operation.getName().equals(typeString)) {
                        match = true;
                        break;
                    }
                }
            }

            if (!match) {
                return false;
            }
        }

        if (!_connectionIDs.isEmpty()) {
            int connectionID = operation.getConnectionID();
            // An ID of -1 fails any connection constraint without being formatted.
            if (connectionID == -1 || connectionIDMatches(connectionID) == Boolean.FALSE) {
                return false;
            }
        }

        if (!_appInfoConstraints.isEmpty()) {
            String appInfo = operation.getConnectionProperty("AppInfo");
            // A missing or empty AppInfo property fails, since absent keys would otherwise let
            // every constraint pass.
            if (appInfo == null || appInfo.isEmpty() || !appInfoMatches(appInfo)) {
                return false;
            }
        }

        if (!_connectionNames.isEmpty()) {
            String name = operation.getConnectionName();
            if (name == null || connectionNameMatches(name) == Boolean.FALSE) {
                return false;
            }
        }

        if (!_users.isEmpty()) {
            String user = operation.getUser();
            boolean match = false;

            if (user != null) {
                for (String userFromFilter : _users) {
                    if (userFromFilter.equalsIgnoreCase(user)) {
                        match = true;
                        break;
                    }
                }
            }

            if (!match) {
                return false;
            }
        }

        // Unlike executionTimeMatches, every duration criterion is applied here, not only the
        // first of each kind.
        for (AttributeCriteria criterion : _attributeCriteria) {
            if (!isAttributeCriterionSatisfied(operation, criterion)) {
                return false;
            }
        }

        if (_severity != -1) {
            int severity = operation.getSeverity();
            boolean match = true;
            // The operation's severity is the left operand, so severity < 100 keeps operations
            // with severity 0..99.
            switch (_severityComparisonType) {
                case EQUALS:
                    match = _severity == severity;
                    break;
                case NOT_EQUALS:
                    match = _severity != severity;
                    break;
                case LESS_THAN:
                    match = severity < _severity;
                    break;
                case LESS_THAN_OR_EQUAL:
                    match = severity <= _severity;
                    break;
                case GREATER_THAN:
                    match = severity > _severity;
                    break;
                case GREATER_THAN_OR_EQUAL:
                    match = severity >= _severity;
                    break;
            }

            // The criteria below apply as well.
            if (!match) {
                return false;
            }
        }

        if (_severityClass != null) {
            int severity = operation.getSeverity();
            // Inclusive on both ends; a severity of 50 meets critical but not error.
            if (severity < _severityClass.min || _severityClass.max < severity) {
                return false;
            }
        }

        // Passes when the operation's span overlaps the range. An operation still running, with
        // end time 0, keeps end at now, so one started before the range that is still active
        // passes.
        if (_startTime != null && _endTime != null) {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(operation.getStartTime());
            Calendar end = Calendar.getInstance();
            if (operation.getEndTime() != 0L) {
                end.setTimeInMillis(operation.getEndTime());
            }

            if (start.after(_endTime) || end.before(_startTime)) {
                return false;
            }
        }

        // Same overlap test for the between interval, again using the current time as the end of a
        // running operation.
        if (_intervalStart != null && _intervalEnd != null) {
            Date start = new Date(operation.getStartTime());
            Date end = new Date(operation.getEndTime());
            if (operation.getEndTime() == 0L) {
                end = new Date();
            }

            if (start.after(_intervalEnd) || end.before(_intervalStart)) {
                return false;
            }
        }

        // Running means no end time; blocked needs a current blocking interval with no end; failed
        // needs a negative error code, so zero and positive codes are rejected.
        if (_state == State.RUNNING) {
            if (operation.getEndTime() != 0) {
                return false;
            }
        } else if (_state == State.BLOCKED) {
            BlockingInterval bi = operation.getCurrentBlockingInterval();
            if (bi == null || bi.endTime != 0) {
                return false;
            }
        } else if (_state == State.FAILED) {
            if (operation.getErrorCode() >= 0) {
            	return false;
            }
        }

        return true;
    }

    /**
     * Blocked time uses the operation's total blocked time; execution time is end minus start, or
     * now minus start while the operation is still running. A comparison kind not listed falls to
     * the final return, which accepts.
     */
    private boolean isAttributeCriterionSatisfied(Operation operation, AttributeCriteria criterion) {
        switch (criterion.attribute) {
        case BLOCKED_TIME:
            long blockedTime = operation.getTotalBlockedTime();

            switch (criterion.comparisonType) {
                case EQUALS:
                    return blockedTime == criterion.lValue;
                case NOT_EQUALS:
                    return blockedTime != criterion.lValue;
                case LESS_THAN:
                    return blockedTime < criterion.lValue;
                case LESS_THAN_OR_EQUAL:
                    return blockedTime <= criterion.lValue;
                case GREATER_THAN:
                    return blockedTime > criterion.lValue;
                case GREATER_THAN_OR_EQUAL:
                    return blockedTime >= criterion.lValue;
            }
            break;

        case EXECUTION_TIME:
            long startTime = operation.getStartTime();
            long endTime = operation.getEndTime();
            long executionTime;
            if (endTime == 0) {
                executionTime = System.currentTimeMillis() - startTime;
            } else {
                executionTime = endTime - startTime;
            }

            switch (criterion.comparisonType) {
                case EQUALS:
                    return executionTime == criterion.lValue;
                case NOT_EQUALS:
                    return executionTime != criterion.lValue;
                case LESS_THAN:
                    return executionTime < criterion.lValue;
                case LESS_THAN_OR_EQUAL:
                    return executionTime <= criterion.lValue;
                case GREATER_THAN:
                    return executionTime > criterion.lValue;
                case GREATER_THAN_OR_EQUAL:
                    return executionTime >= criterion.lValue;
            }
            break;
        }
        return true;
    }

    /**
     * Outside quotes, whitespace separates tokens, and each of < > = , is emitted as its own
     * one-character token even without spaces, so severity<=50 yields severity, <, =, 50. Inside
     * quotes everything is kept, and an opening quote does not flush text before it, so ab"c d"
     * gives the single token abc d. Text after an unterminated quote becomes the last token.
     */
    private ArrayList<String> getTokens(String string) {
        ArrayList<String> list = new ArrayList<String>();
        boolean quoted = false;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < string.length(); ++i) {
            char c = string.charAt(i);

            if (quoted) {
                if (c == '\\') {
                    // Only a backslash before a quote or another backslash is an escape; any other
                    // backslash, or one at the very end, is kept.
                    if (i < string.length() - 1) {
                        char c2 = string.charAt(i + 1);
                        if (c2 == '"' || c2 == '\\') {
                            sb.append(c2);
                            ++i;
                            continue;
                        }
                    }
                } else if (c == '"') {
                    // An empty quoted string produces no token.
                    if (sb.length() > 0) {
                        list.add(sb.toString());
                        sb.setLength(0);
                    }
                    quoted = false;
                    continue;
                }
            } else {
                if (c == '"') {
                    quoted = true;
                    continue;
                }

                if (Character.isWhitespace(c)) {
                    if (sb.length() > 0) {
                        list.add(sb.toString());
                        sb.setLength(0);
                    }
                    continue;
                }

                if (c == '<' || c == '>' || c == '=' || c == ',') {
                    if (sb.length() > 0) {
                        list.add(sb.toString());
                        sb.setLength(0);
                    }
                    char[] chars = new char[] { c };
                    list.add(new String(chars));
                    continue;
                }
            }

            sb.append(c);
        }

        if (sb.length() > 0) {
            list.add(sb.toString());
        }

        return list;
    }

    /**
     * Null when the filter has no state clause.
     */
    State getRequiredState() {
        return _state;
    }

    /**
     * Each argument is a one-element array that receives an output. The date-clause range wins
     * over a between interval and is reported with isPastTime false, while a between interval is
     * reported with true. Returns false and leaves the arrays alone when neither range is set.
     */
    boolean getTimeInterval(Date[] startDate, Date[] endDate, boolean[] isPastTime) {
        assert startDate != null && startDate.length == 1;
        assert endDate != null && endDate.length == 1;
        assert isPastTime != null && isPastTime.length == 1;

        if (_startTime != null) {
            startDate[0] = _startTime.getTime();
            endDate[0] = _endTime.getTime();
            isPastTime[0] = false;
            return true;
        } else if (_intervalStart != null) {
            startDate[0] = _intervalStart;
            endDate[0] = _intervalEnd;
            isPastTime[0] = true;
            return true;
        }

        return false;
    }

    /**
     * True when either kind of range was parsed; date = clauses and between clauses set separate
     * fields.
     */
    boolean hasTimeConstraints() {
        return _startTime != null || _intervalStart != null;
    }

    private boolean dbgEnabled() {
        return false;
    }
}
