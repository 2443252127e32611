// Stand-in for the database server's SQL lexer: splits the statements the server receives and
// rewrites its dialect into H2's where the two differ.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlText {
    private SqlText() {
    }

    /**
     * Splits the text into tokens: string literals ('...' with '' inside; a backslash does not
     * escape the quote), quoted names ("..." or [...]), words, white space, comments (which count
     * as white space) and single characters.
     */
    static List<String> tokens( String sql ) {
        List<String> tokens = new ArrayList<>();
        int n = sql.length();

        for( int i = 0; i < n; ) {
            char c = sql.charAt( i );
            char next = i + 1 < n ? sql.charAt( i + 1 ) : 0;
            int j = i + 1;

            if( c == '\'' || c == '"' || c == '[' ) {
                char close = c == '[' ? ']' : c;

                while( j < n ) {
                    if( sql.charAt( j++ ) == close ) {
                        if( close != ']' && j < n && sql.charAt( j ) == close ) {
                            ++j;
                        } else {
                            break;
                        }
                    }
                }
            } else if( ( c == '-' && next == '-' ) || ( c == '/' && next == '/' ) ) {
                while( j < n && sql.charAt( j ) != '\n' ) {
                    ++j;
                }
            } else if( c == '/' && next == '*' ) {
                int end = sql.indexOf( "*/", i + 2 );
                j = end < 0 ? n : end + 2;
            } else if( Character.isWhitespace( c ) ) {
                while( j < n && Character.isWhitespace( sql.charAt( j ) ) ) {
                    ++j;
                }
            } else if( isWordChar( c ) ) {
                while( j < n && isWordChar( sql.charAt( j ) ) ) {
                    ++j;
                }
            }

            tokens.add( sql.substring( i, j ) );
            i = j;
        }

        return tokens;
    }

    private static boolean isWordChar( char c ) {
        return Character.isLetterOrDigit( c ) || c == '_' || c == '@' || c == '#' || c == '$';
    }

    private static boolean isSpace( String token ) {
        return Character.isWhitespace( token.charAt( 0 ) ) || token.startsWith( "--" ) || token.startsWith( "//" ) || token.startsWith( "/*" );
    }

    /** The next word after position i, lower case, or "". */
    private static String nextWord( List<String> tokens, int i ) {
        for( int k = i + 1; k < tokens.size(); ++k ) {
            if( !isSpace( tokens.get( k ) ) ) {
                return tokens.get( k ).toLowerCase( Locale.ROOT );
            }
        }
        return "";
    }

    /**
     * Splits the text at each ';' that is outside a block: begin ... end, case ... end,
     * if ... end if and loop ... end loop nest. Each statement is given as written, trimmed.
     */
    static List<String> split( String sql ) {
        List<String> statements = new ArrayList<>();
        split( sql, statements );
        return statements;
    }

    /**
     * True when the text ends with a ';' that ends a statement, as the console client reads it.
     */
    public static boolean isComplete( String sql ) {
        return sql.trim().endsWith( ";" ) && split( sql, new ArrayList<>() ) == 0;
    }

    /** Adds the statements to the list and returns the block depth at the end. */
    private static int split( String sql, List<String> statements ) {
        List<String> tokens = tokens( sql );
        StringBuilder current = new StringBuilder();
        int depth = 0;

        for( int i = 0; i < tokens.size(); ++i ) {
            String token = tokens.get( i );
            String word = token.toLowerCase( Locale.ROOT );

            if( token.equals( ";" ) && depth == 0 ) {
                add( statements, current );
                continue;
            }

            current.append( token );

            if( word.equals( "begin" ) || word.equals( "case" ) || word.equals( "loop" ) ) {
                ++depth;
            } else if( word.equals( "if" ) ) {
                String next = nextWord( tokens, i );
                if( !next.equals( "exists" ) && !next.equals( "not" ) ) {
                    ++depth;
                }
            } else if( word.equals( "end" ) || word.equals( "endif" ) ) {
                depth = Math.max( 0, depth - 1 );

                if( word.equals( "end" ) && nextWord( tokens, i ).matches( "if|loop|case|try|catch|for|while" ) ) {
                    // The word after end belongs to it
                    while( isSpace( tokens.get( ++i ) ) ) {
                        current.append( tokens.get( i ) );
                    }
                    current.append( tokens.get( i ) );
                }
            }
        }

        add( statements, current );
        return depth;
    }

    private static void add( List<String> statements, StringBuilder current ) {
        String statement = current.toString().trim();
        current.setLength( 0 );

        if( !normalize( statement ).isEmpty() ) {
            statements.add( statement );
        }
    }

    /**
     * Collapses white space outside literals to one blank and trims the text.
     */
    static String normalize( String sql ) {
        StringBuilder builder = new StringBuilder();

        for( String token : tokens( sql ) ) {
            builder.append( isSpace( token ) ? " " : token );
        }

        return builder.toString().trim();
    }

    /** A string literal's value: '' is a quote and \\ a backslash. */
    static String literal( String quoted ) {
        return quoted.substring( 1, quoted.length() - 1 ).replace( "''", "'" ).replace( "\\\\", "\\" );
    }

    /** The values of a list of literals, integers and NULLs, such as ('a', -2, NULL). */
    public static List<Object> values( String list ) {
        List<Object> values = new ArrayList<>();
        boolean negative = false;

        for( String token : tokens( list ) ) {
            if( token.startsWith( "'" ) ) {
                values.add( literal( token ) );
            } else if( token.equalsIgnoreCase( "null" ) ) {
                values.add( null );
            } else if( Character.isDigit( token.charAt( 0 ) ) ) {
                values.add( negative ? -Long.parseLong( token ) : Long.parseLong( token ) );
            }

            negative = token.equals( "-" );
        }

        return values;
    }

    /** The number of ? parameters outside literals. */
    public static int countParameters( String sql ) {
        int count = 0;

        for( String token : tokens( sql ) ) {
            if( token.equals( "?" ) ) {
                ++count;
            }
        }

        return count;
    }

    private static final String[][] REWRITES = {
        { "@@version", "property('ProductVersion')" },
        { "current user", "connection_property('UserID')" },
        { "current database", "db_name()" },
        { "long varchar", "varchar" },
        { "long nvarchar", "varchar" },
        { "long binary", "varbinary" },
        { "unsigned bigint", "numeric(20)" },
        { "unsigned integer", "bigint" },
        { "unsigned int", "bigint" },
        { "unsigned smallint", "int" },
        { "unsigned tinyint", "int" },
        { "char", "varchar" },
    };

    private static final Pattern CREATE_HASH_TABLE = Pattern.compile( "(?i)^create table (#)" );

    /**
     * Rewrites the server's dialect into H2's: the words in REWRITES, and create table #name,
     * a table of the connection's own, as a local temporary table.
     */
    static String toH2( String statement ) {
        List<String> tokens = tokens( statement );
        StringBuilder builder = new StringBuilder();

        for( int i = 0; i < tokens.size(); ++i ) {
            String token = tokens.get( i );
            String replacement = null;

            for( String[] rewrite : REWRITES ) {
                String[] words = rewrite[ 0 ].split( " " );

                if( token.equalsIgnoreCase( words[ 0 ] ) && ( words.length == 1 || nextWord( tokens, i ).equalsIgnoreCase( words[ 1 ] ) ) ) {
                    replacement = rewrite[ 1 ];

                    if( words.length == 2 ) {
                        while( isSpace( tokens.get( ++i ) ) ) {
                            // Skip to the second word
                        }
                    }
                    break;
                }
            }

            builder.append( replacement != null ? replacement : token );
        }

        Matcher matcher = CREATE_HASH_TABLE.matcher( builder );
        return matcher.find() ? matcher.replaceFirst( "create local temporary table #" ) : builder.toString();
    }
}
