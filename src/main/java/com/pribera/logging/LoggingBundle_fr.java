package com.pribera.logging;

/**
 * Holds the French text for the profiler's windows, menus, dialogs, tool tips and error messages
 * as key and value pairs. Only the values are French. The keys are lookup names and must match,
 * character for character, the names the calling code asks for. Renaming a key here without
 * changing every caller leaves that caller without its text.
 */
public class LoggingBundle_fr extends LoggingBundleBase
{
    /**
     * Each row is a two-element array: the key first, the French value second. A row with any
     * other length, or with the two swapped, no longer forms a key and value pair. Each key should
     * appear once.
     */
    static final Object[][] _contents =
    {
	// The profiler could not start.
	{ "ETD_PROCESSOR_COULD_NOT_START_PROFILING", "Le profilage n'a pas pu d\u00e9marrer." }, 
	// The deadlock diagnostics could not be activated
	{ "ETD_PROCESSOR_COULD_NOT_INSTALL_DEADLOCK_OBJECTS", "Le suivi des interblocages n'a pas pu \u00eatre activ\u00e9." }, 
	// The profiler created a temporary working directory on the database server, but was unable to remove it
	{ "ETD_PROCESSOR_COULD_NOT_DELETE_TEMP_DIR_ON_SERVER", "Il a \u00e9t\u00e9 impossible de supprimer un r\u00e9pertoire de fichiers ETD pr\u00e9sent sur le serveur : soit une autre fen\u00eatre de profilage est ouverte, soit vous ne disposez pas de l'autorisation d'\u00e9criture dans le syst\u00e8me de fichiers du serveur." }, 
	// The profiler was unable to create its temporary working directory on the database server
	{ "ETD_PROCESSOR_COULD_NOT_CREATE_TEMP_DIR_ON_SERVER", "Il a \u00e9t\u00e9 impossible de cr\u00e9er un r\u00e9pertoire de profilage temporaire sur le serveur. Assurez-vous que votre compte utilisateur de base de donn\u00e9es dispose de l'autorisation d'\u00e9criture dans le syst\u00e8me de fichiers du serveur." }, 
	// An operation involved executing a prepared statement, but the statement text could not be found
	{ "ETD_PROCESSOR_UNKNOWN_SQL", "(Instruction {0})" }, 
	// The session was not saved because of a file write error
	{ "OPERATIONS_ERR_WRITING", "La session de profilage n'a pas \u00e9t\u00e9 enregistr\u00e9e en raison d'une erreur d'\u00e9criture du fichier." }, 
	// The server operation could not be read
	{ "OPERATIONS_ERR_READING_OPERATION", "Il a \u00e9t\u00e9 impossible de lire une op\u00e9ration dans le fichier de profilage." }, 
	// A string read from the object stream had a bad length
	{ "OBJECT_READER_BAD_STRING_LENGTH", "Cha\u00eene s\u00e9rialis\u00e9e de longueur inattendue ({0})" }, 
	// Invalid blocking data
	{ "OBJECT_READER_BAD_BLOCKING_DATA", "Fichier contenant des donn\u00e9es de blocage alt\u00e9r\u00e9es" },

	// Title that appears on the main window when the profiler is connected to a database
	{ "CONNECTED_WINDOW_TITLE",                               "{0} sur {1} - Profileur SQL Anywhere" }, 
	// Title that appears on the main window when the user has opened a server log file in the profiler
	{ "OPEN_FILE_WINDOW_TITLE",                               "{0} - Profileur SQL Anywhere" }, 
	// Window title that appears on the main window if a connection to a database has not yet been established
	{ "NO_FILE_WINDOW_TITLE",                                 "Profileur SQL Anywhere" }, 
	// A description of a profiled file that appears in the file save and open dialogs
	{ "SERVER_LOG_FILE_DESCRIPTION",                          "R\u00e9sultats du profileur SQL Anywhere" }, 
	// When the user pressed the Clear button, the profiler asks for confirmation.
	{ "PROFILER_WINDOW_CONFIRM_CLEAR",                        "Voulez-vous vraiment ignorer les donn\u00e9es de profilage collect\u00e9es jusqu'\u00e0 pr\u00e9sent ?" }, 
	// Message that appears before profiling is stopped, before the user is disconnected from the database.
	{ "STOPPING_PROFILING",                                   "Arr\u00eat du profilage de la base de donn\u00e9es {0}." }, 
	// Title that appears for a dialog that tells the user that a database connection is being closed.
	{ "DISCONNECTING_FROM_DATABASE_TITLE",                    "D\u00e9connexion" }, 
	// Message that appears before the database connection is closed.
	{ "DISCONNECTING_FROM_DATABASE",                          "D\u00e9connexion de la base de donn\u00e9es {0}." }, 
	
	// Title of the message dialog than appears when there is a profiling performance warning message
	{"PROFILER_PERFORMANCE_WARNING_TITLE","Avertissement relatif aux performances du profileur"}, 
	
	// Text of the profiling performance warning dialog
	{"PROFILER_PERFORMANCE_WARNING_TEXT","La base de donn\u00e9es g\u00e9n\u00e8re les donn\u00e9es de profilage plus rapidement que le profileur ne peut les lire.\nLes donn\u00e9es ne pourront pas s'afficher en temps r\u00e9el dans le profileur tant que le serveur n'aura pas ralenti."}, 

	// Title for opening a file
	{ "OPEN_FILE_TITLE",                                      "Ouvrir" }, 
	// An informative message that appears while the profiler is reading a file.
	{ "READING_FILE_LABEL",                                   "Lecture de {0}" }, 
	// Error message when the whole file could not be saved
	{ "ERR_COULD_NOT_SAVE_SERVER_LOG_FILE",                   "Le fichier n'a pas \u00e9t\u00e9 enregistr\u00e9." }, 
	// Error message when the file could not be opened
	{ "ERR_COULD_NOT_OPEN_SERVER_LOG_FILE",                   "Le fichier ne s'est pas ouvert." }, 
	// The profiling options of this session are not known.
	{ "ERR_LOGGING_OPTIONS_NOT_KNOWN",                        "Les options de cette session n'ont pas \u00e9t\u00e9 enregistr\u00e9es." }, 
	// When the user requested the file to be saved in the same file that is currently open.
	{ "ERR_CANT_SAVE_FILE_TO_ITSELF",                         "Lorsqu'un fichier est ouvert, vous ne pouvez pas l'enregistrer dans le m\u00eame fichier." }, 
	// Message displayed when the file is incomplete.
	{ "ERR_THE_FILE_IS_INCOMPLETE",                           "Le fichier est incomplet." }, 
	// Message displayed when the file is not a recognized profiler file.
	{ "ERR_NOT_A_PROFILER_FILE",                              "\"{0}\" n'est pas un fichier de profilage reconnu." }, 
	// Failed to save the profiling GUI preferences to disk, message has a detailed exception message as well.
	{ "ERR_COULD_NOT_SAVE_PREFERENCES",                       "Il a \u00e9t\u00e9 impossible d'enregistrer les pr\u00e9f\u00e9rences de profilage sur le disque." },
	// Failed to load the profiling GUI preferences from disk, message has a detailed exception message as well.
	{ "ERR_COULD_NOT_LOAD_PREFERENCES",                       "Il a \u00e9t\u00e9 impossible de lire les pr\u00e9f\u00e9rences de profilage sur le disque." },
	// Use to format the vendorCode and SQLState of a SQLException to end-users
	{ "ERR_SQL_EXCEPTION_DETAILS",                            "Code d'erreur {0}, SQLState {1}"}, 
	// The profiler tried connecting to the database but did not work
	{ "ERR_COMMUNICATING_WITH_DATABASE",                      "Erreur de communication avec la base de donn\u00e9es." }, 
	// The profiler was disconnected from the database
	{ "ERR_LOST_DATABASE_CONNECTION",                         "La connexion \u00e0 la base de donn\u00e9es \"{0}\" a \u00e9t\u00e9 perdue." }, 
	// Profiling could not be switched on
	{ "ERR_CANT_START_PROFILING_DB_ERROR",                    "Le profilage n'a pas pu d\u00e9marrer en raison d'une erreur de base de donn\u00e9es." }, 
	// Profiling could not be switched off
	{ "ERR_CANT_STOP_PROFILING_DB_ERROR",                     "Le profilage n'a pas pu s'arr\u00eater en raison d'une erreur de base de donn\u00e9es." }, 
	// Profiling was switched off, but a database error occured while the profiler performed cleanup operations.
	{ "ERR_PROFILING_OFF_CLEANUP_FAILED",                     "Le profilage s'est s'arr\u00eat\u00e9, mais le profileur n'a pas pu proc\u00e9der au nettoyage en raison d'une erreur de base de donn\u00e9es." }, 
	// A dialog that appears when the user is saving the server log file.
	{ "SAVING_PROGRESS_TITLE",                                "Enregistrer" }, 
	// A dialog that appears when the user is saving the server log file.
	{ "SAVING_PROGRESS_MESSAGE",                              "Enregistrement de {0} en cours" }, 
	// Progress percentage while saving
	{ "SAVING_PROGRESS_PERCENT",                              "Enregistrement effectu\u00e9 \u00e0 {0,number,integer} %" }, 
	// Button that appears in progress dialogs.
	{ "PROGRESS_DLG_CANCEL_BUTTON",                           "Annuler" }, 
	// Tool tip for the Save button.
	{ "SAVE_BUTTON_TOOL_TIP",                                 "Enregistrer les op\u00e9rations de serveur dans un fichier" }, 
	// Tool tip for the Open button.
	{ "OPEN_BUTTON_TOOL_TIP",                                 "Ouvrir un fichier d'op\u00e9rations de serveur" }, 
	// Tool tip for the Connect button.
	{ "CONNECT_BUTTON_TOOL_TIP",                              "Se connecter \u00e0 une base de donn\u00e9es" }, 
	// Tool tip for the Disconnect button.
	{ "DISCONNECT_BUTTON_TOOL_TIP",                           "Se d\u00e9connecter de la base de donn\u00e9es" }, 
	// Tool tip for the Copy button.
	{ "COPY_BUTTON_TOOL_TIP",                                 "Copier les op\u00e9rations de serveur s\u00e9lectionn\u00e9es dans le Presse-papiers" }, 
	// Text on the Add Filter Expression hyper link in the main tool bar.
	{ "ADD_FILTER_EXPRESSION_HYPERLINK",                      "Ajouter une expression de filtre" }, 
	// Error message when temporary file could not be created
	{ "COULD_NOT_CREATE_LOCAL_TEMP_FILE",                     "Il a \u00e9t\u00e9 impossible de cr\u00e9er un fichier temporaire sur cet ordinateur." },
	// Generic Java dialog Confirm title
	{ "CONFIRM_TITLE",                                        "Confirmer" },

        // Reading backlog ETD files dialog
        {"READING_ETD_BACKLOG_DLG_TITLE", "Lecture des donn\u00e9es de profilage" },
        {"READING_ETD_BACKLOG_DLG_LINE1", "Le profileur est en train de lire les donn\u00e9es de profilage." },
        {"READING_ETD_BACKLOG_DLG_LINE2", "Le profilage de la base de donn\u00e9es {0} ayant d\u00e9j\u00e0 d\u00e9marr\u00e9, les donn\u00e9es de profilage consign\u00e9es sont en cours de traitement. Cela peut durer un moment." },
        {"READING_ETD_BACKLOG_DLG_LINE3", "Vous pouvez fermer cette fen\u00eatre \u00e0 tout instant. La lecture des donn\u00e9es se poursuivra \u00e0 l'arri\u00e8re-plan." },
        {"READING_ETD_BACKLOG_DIALOG_PERCENT_COMPLETE", "{0,number,percent} effectu\u00e9s" }, 
        {"READING_ETD_BACKLOG_DIALOG_TIME_REMAINING", "Temps restant :" }, 
        {"READING_ETD_BACKLOG_DIALOG_CALCULATING_TIME_REMAINING", "Calcul en cours" }, 
        {"READING_ETD_BACKLOG_DIALOG_SHORT_TIME_REMAINING", "Quelques secondes" }, 
        {"READING_ETD_BACKLOG_DIALOG_ABOUT_TIME_REMAINING", "A propos de {0}" }, 
        {"READING_ETD_BACKLOG_DLG_CLOSE_BUTTON", "Fermer" }, 
        {"READING_ETD_BACKLOG_DLG_DISCONNECT_BUTTON", "D\u00e9connecter" }, 

        // Disconnect information dialog (about to disconnect)
        {"ABOUT_TO_DISCONNECT", "Vous \u00eates sur le point de vous d\u00e9connecter de la base de donn\u00e9es \"{0}\"." },
        {"ABOUT_TO_DISCONNECT_CLOSING", "Vous serez d\u00e9connect\u00e9 de la base de donn\u00e9es \"{0}\" avant la fermeture du profileur." },
        {"ABOUT_TO_DISCONNECT_CONNECTING", "Vous serez d\u00e9connect\u00e9 de la base de donn\u00e9es \"{0}\" avant la prochaine connexion." },
        {"ABOUT_TO_DISCONNECT_OPENING_FILE", "Vous serez d\u00e9connect\u00e9 de la base de donn\u00e9es \"{0}\" avant l'ouverture d'un fichier." },
        {"STOP_PROFILING_AFTER_DISCONNECTING_CHECKBOX", "&Arr\u00eater le profilage avant la d\u00e9connexion" },
        {"STOP_PROFILING_AFTER_DISCONNECTING_LABEL", "D\u00e9sactivez cette option pour que le serveur poursuive le profilage apr\u00e8s votre d\u00e9connexion." },

        // Profiler main menu - title.
	{ "FILE_MENU",                                            "Fic&hier" }, 
	// Main menu item
	{ "OPEN_MENU",                                            "&Ouvrir..." }, 
	// Main menu item
	{ "SAVE_AS_MENU",                                         "Enre&gistrer sous..." }, 
	// Main menu item - this is the title of a sub menu that lists recently opened files.
	{ "RECENT_MENU",                                          "&R\u00e9cent" }, 
	// Main menu item
	{ "CONNECT_MENU",                                         "Co&nnecter..." }, 
	// Main menu item
	{ "DISCONNECT_MENU",                                      "&D\u00e9connecter" }, 
	// Main menu item
	{ "CLEAR_MENU",                                           "Effa&cer" }, 
	// Main menu item
	{ "CLOSE_MENU",                                           "&Fermer" }, 
	// Main menu item - this item is disabled and appears when the list of recently opened files is empty.
	{ "EMPTY_SUBMENU",                                        "(N\u00e9ant)" }, 
	// Main menu item - title.
	{ "EDIT_MENU",                                            "&Edition" }, 
	// Main menu item
	{ "COPY_MENU",                                            "Co&pier" }, 
	// Main menu item
	{ "SELECT_ALL_MENU",                                      "S\u00e9&lectionner tout" }, 
	// Main menu item
	{ "FILTER_MENU",                                          "Ajouter une e&xpression de filtre" }, 
	// Main menu item for resetting the time line filter.
        {"TIMELINE_RESET_SELECTION_MENU", "R\u00e9&initialiser la s\u00e9lection de la charge sur le serveur" },
        {"TIMELINE_SHOW_RUNNING_MENU", "A&fficher les op\u00e9rations en cours" },
	// Main menu item - title.
	{ "VIEW_MENU",                                            "&Afficher" }, 
	// Main menu item
	{ "ZOOM_IN_MENU",                                         "&Zoom avant" }, 
	// Main menu item
	{ "ZOOM_OUT_MENU",                                        "Zoom a&rri\u00e8re" }, 
	// Main menu item, text specifies the action to focus on the profiled row.
	{ "NEXT_COUNT_MENU",                                      "Lig&ne profil\u00e9e suivante" }, 
	// Main menu item, text specifies the action to focus on the profiled row.
	{ "PREV_COUNT_MENU",                                      "Ligne &profil\u00e9e pr\u00e9c\u00e9dente" }, 
	// Main menu item
	{ "VIEW_OPERATIONS_MENU",                                 "Op\u00e9&rations" }, 
	// Main menu item, text specifies the action to display the SQL tab
	{ "VIEW_SQL_MENU",                                        "In&structions" }, 
	// Main menu item, text specifies the action to display the Profiling tab
	{ "VIEW_PROFILING_MENU",                                  "Pro&filage" }, 
	// Main menu item, text specifies the action to display the Blocking tab
	{ "VIEW_BLOCKING_MENU",                                   "&Blocage" }, 
	// Main menu item, text specifies the action to display the Analysis tab
	{ "VIEW_ANALYSIS_MENU",                                   "&Analyse" }, 
	// Main menu item - title.
	{ "TOOLS_MENU",                                           "Ou&tils" }, 
	// Main menu item
	{ "INDEX_CONSULTANT_MENU",                                "Sugg\u00e9rer un index pour l'in&struction" }, 
	// Main menu item
	{ "WORKLOAD_INDEX_CONSULTANT_MENU",                       "Sugg\u00e9rer un index pour la char&ge de travail" }, 
	// Main menu item
	{ "LOGGING_OPTIONS_MENU",                                 "O&ptions de profilage" }, 
	// Main menu item
	{ "HIGHLIGHTING_OPTIONS_MENU",                            "Options de &mise en \u00e9vidence" }, 
	// Main menu item - title.
	{ "HELP_MENU",                                            "&Aide" }, 
	// Help menu item about analyzing performance problems.
	{ "HELP_ANALYZE_PERFORMANCE_MENU",                        "Anal&yse des probl\u00e8mes de performance" }, 
	// Help menu item - text specifies the action to start the profiler tutorial.
	{ "HELP_TUTORIAL_MENU",                                   "Didacticiel du profileur &SQL Anywhere" }, 

	// A message dialog title which appears when the user runs the Index Consultant
	{ "INDEX_CONSULTANT_TITLE",                               "Assistant de param\u00e9trage d'index" }, 
	// A message dialog is displayed when the user runs the Index Consultant with no database connection.
	{ "INDEX_CONSULTANT_ERR_NEEDS_CONNECTION",                "Vous devez vous connecter \u00e0 une base de donn\u00e9es pour ex\u00e9cuter l'assistant de param\u00e9trage d'index." }, 
	// When the user runs the index consultant but no statement is selected in the operations tab
	{ "INDEX_CONSULTANT_ERR_NO_STATEMENT",                    "Aucune instruction n'est s\u00e9lectionn\u00e9e pour l'analyse." }, 
	// When the user runs the index consultant but the database version could not be retrieved
	{ "INDEX_CONSULTANT_ERR_CANT_GET_DB_VERSION",             "Impossible de lire la version de la base de donn\u00e9es." }, 
	// The user selected an operation to run the index consultant, but the operation has no SQL
	{ "INDEX_CONSULTANT_ERR_OPERATION_HAS_NO_SQL",            "Aucun SQL n'est associ\u00e9 \u00e0 l'op\u00e9ration s\u00e9lectionn\u00e9e." }, 
	// The selected operation is a parameterized statement, which the Index Consultant cannot analyze.
	{ "INDEX_CONSULTANT_ERR_PARAMETERIZED_STATEMENTS_NOT_SUPPORTED", "L'op\u00e9ration s\u00e9lectionn\u00e9e est une instruction param\u00e9trable. Or, l'assistant de param\u00e9trage d'index ne peut pas analyser ce type d'instruction." },

	// The title of the main tab
	{ "OPERATIONS_TAB_TITLE",                                 "Op\u00e9rations" }, 
	// A description of an operation in the main grid
	{ "OPERATIONS_TAB_COLUMN_NAME",                           "Op\u00e9ration" }, 
	// A dialog message that appears when the selected operation is currently filtered.
	{ "OPERATIONS_TAB_OPERATION_IS_FILTERED",                 "L'op\u00e9ration s\u00e9lectionn\u00e9e est actuellement filtr\u00e9e. Souhaitez-vous retirer le filtre ?" }, 
	// Row pop-up menu
	{ "OPERATIONS_TAB_COPY_MENU",                             "Co&pier" }, 
	// Row pop-up menu
	{ "OPERATIONS_TAB_PROPERTIES_MENU",                       "P&ropri\u00e9t\u00e9s" }, 

	// Operation tool tip date label
	{ "START_TIME_LABEL",                                     "Date :" }, 
	// Operation tool tip execution time label
	{ "EXECUTION_TIME_LABEL",                                 "Dur\u00e9e d'ex\u00e9cution :" }, 
	// Operation tool tip blocked time label
	{ "BLOCKED_TIME_LABEL",                                   "Dur\u00e9e du blocage :" }, 
	// Operation tool tip connection label
	{ "CONNECTION_ID_LABEL",                                  "Connexion :" }, 
	// Operation tool tip reduced server performance label.
	{ "REDUCED_SERVER_PERFORMANCE_LABEL",                     "Performances du serveur limit\u00e9es : " }, 
	// Shown for a value that is not known.
	{ "UNKNOWN_VALUE",                                        "(Inconnu)" }, 
	// This format is used for displaying times in the database in milliseconds
	{ "TIME_FORMAT_MS",                                       "{0,number,integer} ms" }, 
	// This format is used for displaying times in the database in seconds with decimal places
	{ "TIME_FORMAT_SEC",                                      "{0,number,#.##} s" }, 
	// This format is used for displaying times in the database in seconds with one decimal place
	{ "TIME_FORMAT_SEC2",                                     "{0,number,##.#} s" }, 
	// This format is used for displaying times in the database in minutes and seconds
	{ "TIME_FORMAT_MIN_SEC",                                  "{0,number,integer} mn {1,number,integer} s" }, 
	// This format is used for displaying times in the database in hours and minutes
	{ "TIME_FORMAT_HR_MIN",                                   "{0,number,integer} h {1,number,integer} mn" }, 
	// This format is used for displaying dates in the operation rows in the operations view
	{ "DATE_FORMAT_TODAY",                                    "Aujourd'hui {0,time,long}" }, 
	// This format is used for displaying dates in the operation rows in the operations view
	{ "DATE_FORMAT_YESTERDAY",                                "Hier {0,time,short}" }, 
	// This format is used for displaying dates in the operation rows in the operations view
	{ "DATE_FORMAT_PAST_WEEK",                                "{0,date,medium} {0,time,long}" }, 
	// this format is used for displaying dates in the operation rows in the operations view
	{ "DATE_FORMAT_OLD",                                      "{0,date,medium} {0,time,long}" }, 
	// Filter keywords.
        {"FILTER_KEYWORD_COMMIT",                                 "Valider" },
        {"FILTER_KEYWORD_CONNECT",                                "Connecter" },
        {"FILTER_KEYWORD_CONSOLE_MESSAGE",                        "MessageConsole" },
        {"FILTER_KEYWORD_DATABASE_EVENT",                         "Ev\u00e9nement" },
        {"FILTER_KEYWORD_DISCONNECT",                             "D\u00e9connecter" },
        {"FILTER_KEYWORD_DROP_PREPARED_STATEMENT",                "SupprimerInstructionPr\u00e9par\u00e9e" },
        {"FILTER_KEYWORD_PREPARE_STATEMENT",                      "Pr\u00e9parerInstruction" },
        {"FILTER_KEYWORD_EXECUTE_PREPARED_STATEMENT",             "Ex\u00e9cuterInstructionPr\u00e9par\u00e9e" },
        {"FILTER_KEYWORD_EXECUTE_STATEMENT",                      "Ex\u00e9cuterInstruction" },
        {"FILTER_KEYWORD_INTERNAL",                               "Interne" },
        {"FILTER_KEYWORD_ROLLBACK",                               "Annuler" },
        {"FILTER_KEYWORD_USER_TRACE_EVENT",                       "Ev\u00e9nementTraceUtilisateur" },
        {"FILTER_KEYWORD_WEB_SERVER_MESSAGE",                     "MessageServeurWeb" },
        {"FILTER_KEYWORD_DATE",                                   "date" },
        {"FILTER_KEYWORD_TODAY",                                  "aujourd'hui" },
        {"FILTER_KEYWORD_YESTERDAY",                              "hier" },
        {"FILTER_KEYWORD_THIS_WEEK",                              "cette semaine" },
        {"FILTER_KEYWORD_LAST_WEEK",                              "la semaine derni\u00e8re" },
        {"FILTER_KEYWORD_STATE",                                  "\u00e9tat" },
        {"FILTER_KEYWORD_FAILED",                                 "\u00e9chec" },
        {"FILTER_KEYWORD_RUNNING",                                "ex\u00e9cutionEnCours" },
        {"FILTER_KEYWORD_TYPE",                                   "type" },
        {"FILTER_KEYWORD_CONNECTION",                             "connexion" },
        {"FILTER_KEYWORD_CONNECTION_NAME",                        "nomConnexion" },
        {"FILTER_KEYWORD_USER",                                   "utilisateur" },
        {"FILTER_KEYWORD_SEVERITY",                               "gravit\u00e9" },
        {"FILTER_KEYWORD_BLOCKED",                                "blocage" },
        {"FILTER_KEYWORD_BLOCKEDTIME",                            "dur\u00e9eBlocage" },
        {"FILTER_KEYWORD_EXECUTIONTIME",                          "dur\u00e9eEx\u00e9cution" },
        {"FILTER_KEYWORD_FROM",                                   "depuis" },
        {"FILTER_KEYWORD_TO",                                     "jusqu'\u00e0" },
        {"FILTER_KEYWORD_CONTAINS",                               "contient" },
        {"FILTER_KEYWORD_BETWEEN",                                "entre" },
        {"FILTER_KEYWORD_AND",                                    "et" },
        {"FILTER_KEYWORD_ALWAYS",                                 "toujours" },
        {"FILTER_KEYWORD_CRITICAL",                               "critique" },
        {"FILTER_KEYWORD_ERROR",                                  "erreur" },
        {"FILTER_KEYWORD_WARNING",                                "avertissement" },
        {"FILTER_KEYWORD_INFORMATION",                            "informations" },
        {"FILTER_KEYWORD_DEBUG",                                  "d\u00e9bogage" },
	// Generic operation name descriptions
	{ "COMMIT_OPERATION_NAME",                                "Valider" }, 
	{ "CONNECT_OPERATION_NAME",                               "Connecter" }, 
	{ "CONSOLE_MESSAGE_OPERATION_NAME",                       "Message de la console" }, 
	{ "DISCONNECT_OPERATION_NAME",                            "D\u00e9connecter" }, 
	{ "DROP_PREPARED_STATEMENT_OPERATION_NAME",               "Supprimer l'instruction pr\u00e9par\u00e9e" }, 
	{ "PREPARE_STATEMENT_OPERATION_NAME",                     "Pr\u00e9parer l'instruction" }, 
	{ "EXECUTE_PREPARED_STATEMENT_OPERATION_NAME",            "Ex\u00e9cuter l'instruction pr\u00e9par\u00e9e" }, 
	{ "EXECUTE_STATEMENT_OPERATION_NAME",                     "Ex\u00e9cuter l'instruction" }, 
	{ "ROLLBACK_OPERATION_NAME",                              "Annuler" }, 
	{ "WEB_SERVER_MESSAGE_OPERATION_NAME",                    "Message du serveur Web" }, 
	{ "UNKNOWN_OPERATION_NAME",                               "Op\u00e9ration inconnue" }, 
	// Automatic operation titles
	{ "CHECKPOINT_OPERATION_NAME",                            "Point de reprise" }, 
	{ "CLEANER_OPERATION_NAME",                               "Nettoyeur" }, 
	{ "BACKUP_OPERATION_NAME",                                "Sauvegarde" }, 
	{ "CACHE_RESIZE_OPERATION_NAME",                          "Redimensionner le cache" }, 
	{ "CALIBRATE_OPERATION_NAME",                             "Calibrer" }, 
	{ "REORGANIZE_TABLE_OPERATION_NAME",                      "R\u00e9organiser la table" }, 
	{ "SET_MULTIPROGRAMMING_LEVEL_OPERATION_NAME",            "D\u00e9finir le niveau de multiprogrammation" }, 
	// Tool tips for each operation in the operations view
	{ "OPERATION_BODY_ERROR_CODE",                            "SQLCODE={0}" }, 
	// Shown when the file contains an operation of an unrecognized type
	{ "ERR_UNKNOWN_OPERATION_IN_OPERATIONS_FILE",             "Le fichier contient une op\u00e9ration de type non reconnu {0}. Soit il est alt\u00e9r\u00e9, soit il provient d'une autre version du profileur." }, 
	// Reflects a database COMMIT operation.
	{ "COMMIT_OPERATION_TITLE",                               "Valider" }, 
	// Displayed when profiling performs a connect
	{ "CONNECT_OPERATION_TITLE",                              "Connecter : Base de donn\u00e9es {0}" }, 
	// Information message from the server.
	// A console message can be of any form, there is no common structure other than the text string
	{ "CONSOLE_MESSAGE_OPERATION_TITLE",                      "Message de la console : {0}" }, 
	// Console message body showing the message type
	{ "CONSOLE_MESSAGE_OPERATION_BODY",                       "Type de message : {0}" }, 
	// Console message type: information
	{ "CONSOLE_MESSAGE_INFORMATION_TYPE",                     "Informations" }, 
	// Console message type: warning
	{ "CONSOLE_MESSAGE_WARNING_TYPE",                         "Avertissement" }, 
	// Console message type: error
	{ "CONSOLE_MESSAGE_ERROR_TYPE",                           "Erreur" }, 
	// Displayed when profiling performs a disconnect
	{ "DISCONNECT_OPERATION_TITLE",                           "D\u00e9connecter : Base de donn\u00e9es {0}" }, 
	// Reflects dropping a prepared statement.
	{ "DROP_PREPARED_STATEMENT_OPERATION_TITLE",              "Supprimer l'instruction pr\u00e9par\u00e9e : {0}" }, 
	// Reflects preparing a statement.
	{ "PREPARE_STATEMENT_OPERATION_TITLE",                    "Pr\u00e9parer l'instruction : {0}" }, 
	// Reflects an execution of a prepared statement.
	{ "EXECUTE_PREPARED_STATEMENT_OPERATION_TITLE",           "Ex\u00e9cuter : {0}" }, 
	// Reflects a direct execution of a statement.
	{ "EXECUTE_STATEMENT_OPERATION_TITLE",                    "Ex\u00e9cuter : {0}" }, 
	// Reflects a database ROLLBACK operation.
	{ "ROLLBACK_OPERATION_TITLE",                             "Annuler" }, 
	// Reflects an operation that is presently unknown
	{ "UNKNOWN_OPERATION_TITLE",                              "Op\u00e9ration inconnue" }, 
	// User trace operation
	{ "USER_TRACE_OPERATION_TITLE",                           "Suivi de l'utilisateur : {0}" }, 
	// Operation from the web service
	{ "WEB_SERVER_MESSAGE_OPERATION_TITLE",                   "Message du serveur Web : {0}" }, 
	{ "SQL_ERROR_HELP_LINK",                                  "Afficher l'aide sur cette erreur" }, 
	{ "INTERNAL_SERVER_OPERATION_TITLE",                      "Interne : {0}" }, 
	{ "DB_EVENT_OPERATION_TITLE",                             "Ev\u00e9nement : {0}" }, 
	// Operation attribute names
	{ "CONNECTION_ID_ATTR",                                   "Connexion" }, 
	{ "MESSAGE_TYPE_ATTR",                                    "Type de message" }, 
	{ "SEVERITY_ATTR",                                        "Gravit\u00e9" }, 
	{ "USER_ATTR",                                            "Utilisateur" }, 

	{ "OPERATION_PS_TITLE",                                   "Propri\u00e9t\u00e9s de {0}" },
	{ "OPERATION_PS_NO_STATEMENT_HANDLE",                     "(N\u00e9ant)" },
	{ "OPERATION_PS_CLOSE_BUTTON",                            "Fermer" },
	{ "OPERATION_PS_COPY_BUTTON",                             "&Copier" },
	{ "OPERATION_PS_GENERAL_TAB_TITLE",                       "G\u00e9n\u00e9ral" },
	{ "OPERATION_PS_SQL_TAB_TITLE",                           "SQL" },
	{ "OPERATION_PS_PLAN_TAB_TITLE",                          "Plan" },
	{ "OPERATION_PS_STORED_SQL_TAB_TITLE",                    "SQL stock\u00e9" },
	{ "OPERATION_PS_OPERATION_TYPE_LABEL",                    "Type d'op\u00e9ration :" },
	{ "OPERATION_PS_EVENT_OPERATION_TYPE_TEXT",               "Ev\u00e9nement {0}" },
	{ "OPERATION_PS_OPERATION_ERROR_CODE_LABEL",              "Code d'erreur :" },
	{ "OPERATION_PS_OPERATION_ERROR_MESSAGE_LABEL",           "Message d'erreur :" },
	{ "OPERATION_PS_OPERATION_MESSAGE_TYPE_LABEL",            "Type de message :" },
	{ "OPERATION_PS_OPERATION_MESSAGE_LABEL",                 "Message :" },
	{ "OPERATION_PS_OPERATION_STATEMENT_HANDLE_LABEL",        "Descripteur d'instruction :" },
	{ "OPERATION_PS_WRAP_LINES_CB",                           "Re&tour \u00e0 la ligne" },
	{ "OPERATION_PS_OPERATION_CURSOR_HANDLE_LABEL",           "Descripteur de curseur :" },
	{ "OPERATION_PS_PARAMETERS_COLUMN_HEADING",               "Param\u00e8tres" },
	{ "OPERATION_PS_NO_STORED_SQL",                           "Cette op\u00e9ration n'a ex\u00e9cut\u00e9 aucun SQL stock\u00e9." },
	{ "OPERATION_PS_NO_PLAN_WAS_LOGGED",                      "Aucun plan n'a \u00e9t\u00e9 consign\u00e9." },
	{ "OPERATION_PS_BLOCKING_TAB_TITLE",                      "Blocage" },
	{ "OPERATION_PS_OPERATION_DID_NOT_BLOCK",                 "Cette op\u00e9ration ne s'est pas bloqu\u00e9e." },
	{ "OPERATION_PS_BLOCKING_TOTAL_LABEL",                    "Dur\u00e9e du blocage :" },
	{ "OPERATION_PS_OPERATION_IS_STILL_BLOCKED",              "L'op\u00e9ration est toujours bloqu\u00e9e." },
	{ "OPERATIONS_PS_BLOCKING_START_TIME_HEADER",             "D\u00e9but" },
	{ "OPERATIONS_PS_BLOCKING_END_TIME_HEADER",               "Fin" },
	{ "OPERATIONS_PS_BLOCKING_ELAPSED_TIME_HEADER",           "Dur\u00e9e" },
	{ "OPERATIONS_PS_BLOCKING_CONNECTION_HEADER",             "Connexion" },
	{ "OPERATIONS_PS_BLOCKING_LOCK_TYPE_HEADER",              "Type de verrou" },
	{ "OPERATIONS_PS_BLOCKING_OBJECT_HEADER",                 "Objet" },
	{ "OPERATIONS_PS_BLOCKING_ROW_HEADER",                    "ID de ligne" },
	{ "OPERATION_PS_BLOCKING_TABLE_LOCK",                     "Table" },
	{ "OPERATION_PS_BLOCKING_ROW_LOCK",                       "Ligne" },
	{ "OPERATION_PS_BLOCKING_MUTEX_LOCK",                     "Mutex" },
	{ "OPERATION_PS_BLOCKING_SEMAPHORE_LOCK",                 "S\u00e9maphore" },
	{ "OPERATION_PS_OPERATION_DATABASE_NAME_LABEL",           "Base de donn\u00e9es :" },
	{ "OPERATION_PS_STATEMENT_TIMING_LABEL",                  "Minutage de l'instruction :" },
	{ "OPERATION_PS_STAETMENT_TOO_SHORT_FOR_TIMING",          "L'instruction a \u00e9t\u00e9 trop rapide pour \u00eatre minut\u00e9e." },
	{ "OPERATION_PS_OPERATION_SEVERITY_LABEL",                "Gravit\u00e9 :" },
	{ "OPERATION_PS_LEGEND_LESS_THAN_1_MS",                   "< 1 ms" },
	{ "OPERATION_PS_LEGEND_NOT_APPLICABLE",                   "non dispo." },
	{ "OPERATION_PS_LEGEND_PREPARE",                          "Pr\u00e9parer l'instruction" },
	{ "OPERATION_PS_LEGEND_EXECUTE",                          "Ex\u00e9cuter l'instruction" },
	{ "OPERATION_PS_LEGEND_FETCH",                            "Lire les r\u00e9sultats" },
	{ "OPERATION_PS_LEGEND_IDLE",                             "Inactive" },
	{ "OPERATION_PS_LEGEND_BLOCKED",                          "Bloqu\u00e9e" },
	{ "OPERATION_PS_ERROR_VALUE",                             "(Inconnu)" },
	{ "OPERATION_PS_GRAPHICAL_PLAN_BUTTON",                   "Plan &graphique" },
	{ "OPERATION_PS_CONNECTION_TAB_TITLE",                    "Connexion" },
	{ "OPERATION_PS_CONNECTED_LABEL",                         "Connect\u00e9 :" },
	{ "OPERATION_PS_DISCONNECTED_LABEL",                      "D\u00e9connect\u00e9 :" },
	{ "OPERATION_PS_BEFORE_PROFILING_STARTED",                "Avant le d\u00e9but du profilage" },
	{ "OPERATION_PS_AFTER_PROFILING_ENDED",                   "Apr\u00e8s la fin du profilage" },
	{ "OPERATION_PS_STILL_CONNECTED",                         "Toujours connect\u00e9" },
	{ "OPERATION_PS_CONNECTION_OPTIONS_LABEL",                "&Propri\u00e9t\u00e9s de la connexion :" },
	{ "OPERATION_PS_APPLICATION_LABEL",                       "Application :" },
	{ "OPERATION_PS_CLIENT_LABEL",                            "Client :" },
	{ "OPERATION_PS_OPTION_NAME_HEADER",                      "Nom" },
	{ "OPERATION_PS_OPTION_VALUE_HEADER",                     "Valeur" },
	{ "OPERATION_PS_CONNECTION_NAME_LABEL",                   "Nom de la connexion :" },
	{ "OPERATION_PS_BATCH_PROCEDURE_NAME",                    "(Par lot)" },
	{ "OPERATION_PS_RUNNING",                                 "En cours d'ex\u00e9cution" },
	{ "OPERATION_PS_PROCEDURE_COLUMN_HEADING",                "Proc\u00e9dure" },
	{ "OPERATION_PS_LINE_COLUMN_HEADING",                     "Ligne" },
	{ "OPERATION_PS_SQL_COLUMN_HEADING",                      "SQL" },
	{ "OPERATION_PS_ELAPSED_COLUMN_HEADING",                  "Dur\u00e9e" },
	{ "OPERATION_PS_STARTED_COLUMN_HEADING",                  "D\u00e9but" },
	{ "OPERATION_PS_ENDED_COLUMN_HEADING",                    "Fin" },
	{ "OPERATION_PS_COPIED_OK",                               "Toutes les propri\u00e9t\u00e9s des op\u00e9rations ont \u00e9t\u00e9 copi\u00e9es dans le Presse-papiers." },
	{ "OPERATION_PS_PARAMETER_VALUE",                         "Param\u00e8tre {0,number,integer}={1}" },
	
	{ "LOGGING_OPTIONS_DLG_TITLE",                            "Options de profilage" },
	{ "LOGGING_OPTIONS_DLG_OPERATIONS_TAB",                   "Op\u00e9rations" },
	{ "LOGGING_OPTIONS_DLG_DISK_SPACE_TAB",                   "Espace disque" },
	{ "LOGGING_OPTIONS_DLG_OK_BUTTON",                        "OK" },
	{ "LOGGING_OPTIONS_DLG_CANCEL_BUTTON",                    "Annuler" },
	{ "LOGGING_OPTIONS_DLG_LOG_DEADLOCKS_CB",                 "&Diagnostiquer les interblocages" },
	{ "LOGGING_OPTIONS_DLG_LOG_DEADLOCKS_TEXT",               "Collecter des informations de diagnostic compl\u00e9mentaires sur les interblocages" },
	{ "LOGGING_OPTIONS_DLG_LOG_PROFILING_CB",                 "&Profiler le SQL stock\u00e9" },
	{ "LOGGING_OPTIONS_DLG_LOG_PROFILING_TEXT",               "Collecter des informations de profilage sur les proc\u00e9dures stock\u00e9es, les triggers et les \u00e9v\u00e9nements" },
	{ "LOGGING_OPTIONS_DLG_LOG_USER_EVENTS_LABEL",            "Consigner les \u00e9v\u00e9nements de trace d\u00e9finis par l'&utilisateur :" },
	{ "LOGGING_OPTIONS_DLG_USER_TRACE_EVENT_NAME_HEADING",    "Ev\u00e9nement de trace" },
	{ "LOGGING_OPTIONS_DLG_USER_TRACE_EVENT_SEVERITY_HEADING","Gravit\u00e9" },
	{ "LOGGING_OPTIONS_DLG_LOG_SELECT_ALL_BUTTON",            "&S\u00e9lectionner tout" },
	{ "LOGGING_OPTIONS_DLG_LOG_CLEAR_ALL_BUTTON",             "D\u00e9s\u00e9lectionner &tout" },
	{ "LOGGING_OPTIONS_DLG_DISK_SPACE_TEXT",                  "Le profilage cr\u00e9e des fichiers sur l'ordinateur serveur de base de donn\u00e9es. Leur taille est actuellement de {0,number,integer} {1}." },
	{ "LOGGING_OPTIONS_DLG_LIMIT_DISK_SPACE_CB",              "&Limiter l'espace disque utilis\u00e9 pour le profilage" },
	{ "LOGGING_OPTIONS_DLG_MAX_DISK_LABEL",                   "Utiliser au maximum" },
	{ "LOGGING_OPTIONS_DLG_ERR_BAD_MAX_DISK_SPACE",           "La quantit\u00e9 maximale d'espace disque utilis\u00e9e pour le profilage doit \u00eatre de 4 Mo au minimum." },
	{ "FILTER_DIALOG_TITLE",                                  "Ajouter une expression de filtre" },
	{ "FILTER_DIALOG_OK_BUTTON",                              "OK" },
	{ "FILTER_DIALOG_CANCEL_BUTTON",                          "Annuler" },
	{ "FILTER_DIALOG_HELP_BUTTON",                            "Aide" },
	{ "FILTER_DIALOG_TEXT",                                   "Indiquez les crit\u00e8res de filtre ci-dessous. Pour ne pas inclure un champ dans le filtre, ne le remplissez pas." },
	{ "FILTER_DIALOG_NONE_ITEM",                              "Aucun" },
	{ "FILTER_DIALOG_LESS_THAN_ITEM",                         "moins de" },
	{ "FILTER_DIALOG_MORE_THAN_ITEM",                         "plus de" },
	{ "FILTER_DIALOG_SECONDS_LABEL",                          "secondes" },
	{ "FILTER_DIALOG_EXECUTION_TIME_LABEL",                   "Dur\u00e9e d'ex\u00e9cution :" },
	{ "FILTER_DIALOG_BLOCKED_TIME_LABEL",                     "Dur\u00e9e du blocage :" },
	{ "FILTER_DIALOG_COMMIT_ITEM",                            "Valider" },
	{ "FILTER_DIALOG_CONNECT_ITEM",                           "Se connecter" },
	{ "FILTER_DIALOG_CONSOLE_MESSAGE_ITEM",                   "Message de console" },
	{ "FILTER_DIALOG_DISCONNECT_ITEM",                        "D\u00e9connecter" },
	{ "FILTER_DIALOG_DROP_PREPARED_STATEMENT_ITEM",           "Supprimer instruction pr\u00e9par\u00e9e" },
	{ "FILTER_DIALOG_EVENT_ITEM",                             "Ev\u00e9nement" },
	{ "FILTER_DIALOG_INTERNAL_ITEM",                          "Interne" },
	{ "FILTER_DIALOG_PREPARE_STATEMENT_ITEM",                 "Pr\u00e9parer instruction" },
	{ "FILTER_DIALOG_EXECUTE_PREPARED_STATEMENT_ITEM",        "Ex\u00e9cuter instruction pr\u00e9par\u00e9e" },
	{ "FILTER_DIALOG_EXECUTE_STATEMENT_ITEM",                 "Ex\u00e9cuter instruction" },
	{ "FILTER_DIALOG_ROLLBACK_ITEM",                          "Annuler" },
	{ "FILTER_DIALOG_USER_TRACE_EVENT_ITEM",                  "Ev\u00e9nement de trace de l'utilisateur" },
	{ "FILTER_DIALOG_WEB_SERVER_MESSAGE_ITEM",                "Message du serveur Web" },
	{ "FILTER_DIALOG_SEVERITY_LABEL",                         "Gravit\u00e9 :" },
	{ "FILTER_DIALOG_OPERATION_TYPE_LABEL",                   "Type d'op\u00e9ration :" },
	{ "FILTER_DIALOG_OPERATION_STATE_LABEL",                  "Etat de l'op\u00e9ration :" },
	{ "FILTER_DIALOG_CONNECTION_ID_LABEL",                    "ID de la connexion :" },
	{ "FILTER_DIALOG_CONNECTION_NAME_LABEL",                  "Nom de la connexion :" },
	{ "FILTER_DIALOG_USER_LABEL",                             "Utilisateur :" },
	{ "FILTER_DIALOG_DATE_LABEL",                             "Date :" },
	{ "FILTER_DIALOG_ERR_BAD_EXECUTION_TIME",                 "La dur\u00e9e d'ex\u00e9cution doit \u00eatre sup\u00e9rieure ou \u00e9gale \u00e0 z\u00e9ro." },
	{ "FILTER_DIALOG_ERR_BAD_BLOCKED_TIME",                   "La dur\u00e9e de blocage doit \u00eatre sup\u00e9rieure ou \u00e9gale \u00e0 z\u00e9ro." },
	{ "FILTER_DIALOG_RUNNING_ITEM",                           "En cours d'ex\u00e9cution" },
	{ "FILTER_DIALOG_BLOCKED_ITEM",                           "Bloqu\u00e9e" },
	{ "FILTER_DIALOG_FAILED_ITEM",                            "En \u00e9chec" },

	// Profiler SQL Analyses Tab Page ==========================
	// Title of the tab
	{ "SQL_TAB_TITLE",                                        "Instructions" }, 
	{ "SQL_TAB_STATEMENT_HEADER",                             "Profil d'instruction" }, 
	{ "SQL_TAB_STATEMENT_HEADER_HINT",                        "Pr\u00e9fixe d'instruction commun" }, 
	{ "SQL_TAB_AVG_EXEC_TIME_HEADER",                         "Moy ex\u00e9c" }, 
	{ "SQL_TAB_AVG_EXEC_TIME_HEADER_HINT",                    "Dur\u00e9e moyenne d'ex\u00e9cution" }, 
	{ "SQL_TAB_AVG_BLOCKED_TIME_HEADER",                      "Moy blocage" }, 
	{ "SQL_TAB_AVG_BLOCKED_TIME_HEADER_HINT",                 "Dur\u00e9e moyenne de blocage" }, 
	{ "SQL_TAB_COUNT_HEADER",                                 "Nombre" }, 
	{ "SQL_TAB_COUNT_HEADER_HINT",                            "Nombre d'ex\u00e9cutions de cette instruction" }, 
	{ "SQL_TAB_MAX_EXEC_TIME_HEADER",                         "Max ex\u00e9c" }, 
	{ "SQL_TAB_MAX_EXEC_TIME_HEADER_HINT",                    "Plus longue dur\u00e9e d'ex\u00e9cution d'une instruction" }, 
	{ "SQL_TAB_MAX_BLOCKED_TIME_HEADER",                      "Max blocage" }, 
	{ "SQL_TAB_MAX_BLOCKED_TIME_HEADER_HINT",                 "Plus longue dur\u00e9e de blocage d'une instruction" }, 
	{ "SQL_TAB_ELAPSED_TIME_SO_FAR",                          "{0} jusqu'\u00e0 pr\u00e9sent" }, 
	{ "SQL_TAB_FULL_STATEMENT_HEADER",                        "Instruction compl\u00e8te" }, 
	{ "SQL_TAB_START_TIME_HEADER",                            "D\u00e9but" }, 
	{ "SQL_TAB_ELAPSED_TIME_HEADER",                          "Dur\u00e9e d'ex\u00e9cution" }, 
	{ "SQL_TAB_FULL_STATEMENT_HEADER_TOOLTIP",                "Texte complet de l'instruction" }, 
	{ "SQL_TAB_EXECUTION_TIME_HEADER_TOOLTIP",                "Dur\u00e9e d'ex\u00e9cution de l'instruction" }, 
	{ "SQL_TAB_START_TIME_HEADER_TOOLTIP",                    "Heure de d\u00e9but de l'instruction" }, 
	{ "SQL_TAB_OPERATIONS_TABLE_LABEL",                       "Op\u00e9rations du profil s\u00e9lectionn\u00e9" }, 
	{ "SQL_TAB_BLOCKED_TIME_HEADER",                          "Blocage" }, 
	{ "SQL_TAB_BLOCKED_TIME_HEADER_TOOLTIP",                  "Dur\u00e9e de blocage de l'instruction" }, 
	{ "SQL_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM",             "Afficher dans l'onglet &Op\u00e9rations" }, 
	{ "SQL_TAB_COPY_MENU_ITEM",                               "Co&pier" }, 
	{ "SQL_TAB_SELECT_ALL_MENU_ITEM",                         "S\u00e9&lectionner tout" }, 
	{ "SQL_TAB_FIND_IN_MENU",                                 "C&hercher dans" }, 
	{ "SQL_TAB_OPERATIONS_MENU_ITEM",                         "&Op\u00e9rations" }, 
	{ "SQL_TAB_PROFILING_MENU_ITEM",                          "Profila&ge" }, 
	{ "SQL_TAB_INDEX_CONSULTANT_MENU_ITEM",                   "Assistant de param\u00e9trage d'&index" }, 
	{ "SQL_TAB_PROPERTIES_MENU_ITEM",                         "Pr&opri\u00e9t\u00e9s" }, 

	// Color Highlighting Options Dialog ==========================
	{ "HIGHLIGHTING_DIALOG_TITLE",                            "Mise en \u00e9vidence" }, 
	{ "HIGHLIGHTING_DIALOG_TEXT",                             "Il est possible d'afficher les op\u00e9rations dans une couleur sp\u00e9cifique lorsqu'elles remplissent une condition. Par exemple, les op\u00e9rations \u00e0 ex\u00e9cution longue peuvent s'afficher sur fond orange.\n\nParam\u00e9trez ci-dessous les conditions de mise en \u00e9vidence." }, 
	{ "HIGHLIGHTING_DIALOG_ADD_FILTER_BUTTON",                "&Ajouter..." }, 
	{ "HIGHLIGHTING_DIALOG_OK_BUTTON",                        "OK" }, 
	{ "HIGHLIGHTING_DIALOG_CANCEL_BUTTON",                    "Annuler" }, 
	{ "HIGHLIGHTING_DIALOG_CONDITION_LABEL",                  "Condition :" }, 
	{ "HIGHLIGHTING_DIALOG_PURPLE_COLOR_LABEL",               "Mise en \u00e9vidence en &violet" }, 
	{ "HIGHLIGHTING_DIALOG_BLUE_COLOR_LABEL",                 "Mise en \u00e9vidence en &bleu" }, 
	{ "HIGHLIGHTING_DIALOG_GREEN_COLOR_LABEL",                "Mise en \u00e9vidence en ve&rt" }, 
	{ "HIGHLIGHTING_DIALOG_YELLOW_COLOR_LABEL",               "Mise en \u00e9vidence en &jaune" }, 
	{ "HIGHLIGHTING_DIALOG_ORANGE_COLOR_LABEL",               "Mise en \u00e9vidence en &orange" }, 
	{ "HIGHLIGHTING_DIALOG_RED_COLOR_LABEL",                  "Mise en \u00e9vidence en ro&uge" }, 

	//Blocking tab
	{ "BLOCKING_TAB_TITLE",                                   "Blocage" }, 
	//Links to select the type of blocking that the users want to see
	{ "BLOCKING_TAB_OBJECTS_HYPERLINK",                       "Objets bloquants" }, 
	{ "BLOCKING_TAB_CONNECTIONS_HYPERLINK",                   "Connexions bloqu\u00e9es" }, 
	{ "BLOCKING_TAB_DEADLOCKS_HYPERLINK",                     "Interblocages" }, 
	//Blocking table headers: they depend on the link the user clicks
	{ "BLOCKING_TAB_OBJECT_NAME_HEADER",                      "Nom" }, 
	{ "BLOCKING_TAB_OBJECT_NAME_HEADER_TOOLTIP",              "Nom et propri\u00e9taire de l'objet bloquant" }, 
	{ "BLOCKING_TAB_OBJECT_TYPE_HEADER",                      "Type" }, 
	{ "BLOCKING_TAB_OBJECT_TYPE_HEADER_TOOLTIP",              "Type de l'objet bloquant" }, 
	{ "BLOCKING_TAB_TOTAL_BLOCKING_TIME_HEADER",              "Dur\u00e9e de blocage" }, 
	{ "BLOCKING_TAB_TOTAL_BLOCKING_TIME_HEADER_TOOLTIP",      "Dur\u00e9e totale du blocage de toutes les connexions sur un objet" }, 
	{ "BLOCKING_TAB_TABLE_ID",                                "Table {0}" }, 
	{ "BLOCKING_TAB_MUTEX_ID",                                "Mutex {0}" }, 
	{ "BLOCKING_TAB_SEMAPHORE_ID",                            "S\u00e9maphore {0}" }, 
	{ "BLOCKING_TAB_OBJECT_ID",                               "Objet {0}" }, 
	{ "BLOCKING_TAB_TABLE_OBJECT_TYPE",                       "Table" }, 
	{ "BLOCKING_TAB_MUTEX_OBJECT_TYPE",                       "Mutex" }, 
	{ "BLOCKING_TAB_SEMAPHORE_OBJECT_TYPE",                   "S\u00e9maphore" }, 
	{ "BLOCKING_TAB_DATE_HEADER",                             "Date" }, 
	{ "BLOCKING_TAB_CONNECTION_HEADER",                       "Connexion" }, 
	{ "BLOCKING_TAB_BLOCKING_TIME_HEADER",                    "Blocage" }, 
	{ "BLOCKING_TAB_BLOCKING_CONNECTION_HEADER",              "Connexion bloquante" }, 
	{ "BLOCKING_TAB_STATEMENT_HEADER",                        "Instruction" }, 
	{ "BLOCKING_TAB_DATE_HEADER_TOOLTIP",                     "Heure de blocage d'une connexion" }, 
	{ "BLOCKING_TAB_CONNECTION_HEADER_TOOLTIP",               "ID et nom d'utilisateur d'une connexion" }, 
	{ "BLOCKING_TAB_BLOCKING_TIME_HEADER_TOOLTIP",            "Dur\u00e9e de blocage d'une connexion" }, 
	{ "BLOCKING_TAB_STATEMENT_HEADER_TOOLTIP",                "Instruction SQL \u00e0 l'origine du blocage" }, 
	//Blocking operation tab
	{ "BLOCKING_TAB_BLOCKING_TABLE_DETAILS_LABEL",            "Op\u00e9rations bloqu\u00e9es sur la table \"{0}\"" }, 
	{ "BLOCKING_TAB_BLOCKING_MUTEX_DETAILS_LABEL",            "Op\u00e9rations bloqu\u00e9es sur le mutex \"{0}\"" }, 
	{ "BLOCKING_TAB_BLOCKING_SEMAPHORE_DETAILS_LABEL",        "Op\u00e9rations bloqu\u00e9es sur le s\u00e9maphore \"{0}\"" }, 
	{ "BLOCKING_TAB_BLOCKED_CONNECTION_DETAILS_LABEL",        "Op\u00e9rations bloqu\u00e9es sur la connexion {0}" }, 
	{ "BLOCKING_TAB_TOTAL_CONNECTION_BLOCKING_TIME_HEADER_TOOLTIP","Dur\u00e9e totale de blocage d'une connexion" }, 
	{ "BLOCKING_TAB_LOCKED_OBJECTS_HEADER",                   "Objets verrouill\u00e9s" }, 
	{ "BLOCKING_TAB_LOCKED_OBJECTS_HEADER_TOOLTIP",           "Objets de base de donn\u00e9es \u00e0 l'origine de l'interblocage" }, 
	{ "BLOCKING_TAB_WAITING_FOR_HEADER",                      "En attente de" }, 
	{ "BLOCKING_TAB_WAITING_FOR_HEADER_TOOLTIP",              "Objet de base de donn\u00e9es attendu par la connexion" }, 
	{ "BLOCKING_TAB_LOCKED_BY_HEADER",                        "Verrouill\u00e9 par" }, 
	{ "BLOCKING_TAB_LOCKED_BY_HEADER_TOOLTIP",                "Connexion qui a verrouill\u00e9 l'objet" }, 
	{ "BLOCKING_TAB_DEADLOCK_DETAILS_LABEL",                  "Connexions en interblocage" }, 
	{ "BLOCKING_TAB_IS_VICTIM_HEADER_TOOLTIP",                "Indique l'instruction en \u00e9chec" }, 
	{ "BLOCKING_TAB_ROW_NUMBER_LABEL",                        "Ligne {0}" }, 
	{ "BLOCKING_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM",        "Afficher dans l'onglet &Op\u00e9rations" }, 
	{ "BLOCKING_TAB_PROPERTIES_MENU_ITEM",                    "Pr&opri\u00e9t\u00e9s" }, 

	// Profiling Tab =================================================
	{ "PROFILING_TAB_TITLE",                                  "Profilage" }, 
	{ "PROFILING_TAB_STORED_PROCEDURE",                       "Proc\u00e9dure stock\u00e9e" }, 
	{ "PROFILING_TAB_FUNCTION",                               "Fonction" }, 
	{ "PROFILING_TAB_EVENT",                                  "Ev\u00e9nement" }, 
	{ "PROFILING_TAB_TRIGGER",                                "Trigger" }, 
	{ "PROFILING_TAB_ON_UPDATE_SYSTEM_TRIGGER",               "Trigger de mise \u00e0 jour du syst\u00e8me" }, 
	{ "PROFILING_TAB_ON_DELETE_SYSTEM_TRIGGER",               "Trigger de suppression du syst\u00e8me" }, 
	{ "PROFILING_TAB_COPY_COUNTS_AND_SRC_MENU",               "Nombre de copies et &source" }, 
	{ "PROFILING_TAB_NAME_HEADER",                            "Nom" }, 
	{ "PROFILING_TAB_OWNER_HEADER",                           "Propri\u00e9taire" }, 
	{ "PROFILING_TAB_EXEC_COUNT_HEADER",                      "Nombre" }, 
	{ "PROFILING_TAB_DELTA_COUNT_HEADER",                     "\u0394 Nombre" }, 
	{ "PROFILING_TAB_EXEC_TIME_HEADER",                       "Dur\u00e9e" }, 
	{ "PROFILING_TAB_DELTA_TIME_HEADER",                      "\u0394 Dur\u00e9e" }, 
	{ "PROFILING_TAB_TYPE_HEADER",                            "Type" }, 
	{ "PROFILING_TAB_TRIGGER_TABLE_HEADER",                   "Table du trigger" }, 
	{ "PROFILING_TAB_FOREIGN_TABLE_HEADER",                   "Table \u00e9trang\u00e8re" }, 
	{ "PROFILING_TAB_NAME_HEADER_TOOLTIP",                    "Nom de l'objet de base de donn\u00e9es" }, 
	{ "PROFILING_TAB_OWNER_HEADER_TOOLTIP",                   "Propri\u00e9taire de l'objet de base de donn\u00e9es" }, 
	{ "PROFILING_TAB_COUNT_HEADER_TOOLTIP",                   "Nombre de fois que l'objet a \u00e9t\u00e9 invoqu\u00e9" }, 
	{ "PROFILING_TAB_DELTA)COUNT_HEADER_TOOLTIP",             "Modification du nombre d'invocations, en fonction de la ligne de base" }, 
	{ "PROFILING_TAB_TIME_HEADER_TOOLTIP",                    "Dur\u00e9e totale de l'objet" }, 
	{ "PROFILING_TAB_DELTA_TIME_HEADER_TOOLTIP",              "Modification de la dur\u00e9e totale, en fonction de la ligne de base" }, 
	{ "PROFILING_TAB_TYPE_HEADER_TOOLTIP",                    "Type de l'objet de base de donn\u00e9es" }, 
	{ "PROFILING_TAB_TRIGGER_TABLE_HEADER_TOOLTIP",           "Pour les triggers : nom de la table associ\u00e9e" }, 
	{ "PROFILING_TAB_FOREIGN_TABLE_HEADER_TOOLTIP",           "Pour les triggers syst\u00e8me : nom de la table \u00e9trang\u00e8re" }, 
	{ "PROFILING_TAB_STORED_PROCEDURE_DETAILS_LABEL",         "Proc\u00e9dure stock\u00e9e {0} ({1})" }, 
	{ "PROFILING_TAB_FUNCTION_DETAILS_LABEL",                 "Fonction {0} ({1})" }, 
	{ "PROFILING_TAB_EVENT_DETAILS_LABEL",                    "Ev\u00e9nement {0} ({1})" }, 
	{ "PROFILING_TAB_TRIGGER_DETAILS_LABEL",                  "Trigger {0} sur {1} ({2})" }, 
	{ "PROFILING_TAB_SYSTEM_TRIGGER_DETAILS_LABEL",           "Trigger syst\u00e8me {0} sur {1} ({2})" }, 
	{ "PROFILING_TAB_DETAIL_COUNT_HEADER",                    "Nombre" }, 
	{ "PROFILING_TAB_DETAIL_TIME_HEADER",                     "Dur\u00e9e" }, 
	{ "PROFILING_TAB_DETAIL_PERCENT_HEADER",                  "%" }, 
	{ "PROFILING_TAB_DETAIL_LINE_NUMBER_HEADER",              "Ligne" }, 
	{ "PROFILING_TAB_DETAIL_SOURCE_HEADER",                   "Source" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_COUNT_HEADER",              "\u0394 Nombre" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_TIME_HEADER",               "\u0394 Dur\u00e9e" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_PERCENT_HEADER",            "\u0394 %" }, 
	{ "PROFILING_TAB_DETAIL_COUNT_HEADER_TOOLTIP",            "Nombre d'ex\u00e9cutions d'une ligne" }, 
	{ "PROFILING_TAB_DETAIL_TIME_HEADER_TOOLTIP",             "Dur\u00e9e totale d'une ligne" }, 
	{ "PROFILING_TAB_DETAIL_PERCENT_HEADER_TOOLTIP",          "Fraction de temps d'une ligne" }, 
	{ "PROFILING_TAB_DETAIL_LINE_NUMBER_HEADER_TOOLTIP",      "Num\u00e9ro de ligne pour la d\u00e9finition de l'objet" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_COUNT_HEADER_TOOLTIP",      "Modification du nombre d'ex\u00e9cutions, en fonction de la ligne de base" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_TIME_HEADER_TOOLTIP",       "Modification de la dur\u00e9e, en fonction de la ligne de base" }, 
	{ "PROFILING_TAB_DETAIL_DELTA_PERCENT_HEADER_TOOLTIP",    "Modification de la fraction de temps, en fonction de la ligne de base" }, 
	{ "PROFILING_TAB_RESET_BUTTON",                           "R\u00e9initialiser" }, 
	{ "PROFILING_TAB_SET_AS_BASELINE_BUTTON",                 "D\u00e9finir comme ligne de base" }, 
	{ "PROFILING_TAB_REMOVE_BASELINE_BUTTON",                 "Supprimer la ligne de base" }, 

	// Analysis Tab ==========================
	{ "ANALYSIS_TAB_TITLE",                                   "Analyse" }, 
	// Summary link
	{ "ANALYSIS_TAB_SUMMARY_HYPERLINK",                       "Synth\u00e8se" }, 
	// Connection link
	{ "ANALYSIS_TAB_CONNECTIONS_HYPERLINK",                   "Connexions" }, 
	// Users link
	{ "ANALYSIS_TAB_USERS_HYPERLINK",                         "Utilisateurs" }, 
	// Summary table: the name of a summary property
	{ "ANALYSIS_TAB_SUMMARY_NAME_HEADER",                     "Nom" }, 
	{ "ANALYSIS_TAB_SUMMARY_NAME_HEADER_TOOLTIP",             "Nom de la propri\u00e9t\u00e9 de synth\u00e8se" }, 
	// Summary table: the value of a summary property
	{ "ANALYSIS_TAB_SUMMARY_VALUE_HEADER",                    "Valeur" }, 
	{ "ANALYSIS_TAB_SUMMARY_VALUE_HEADER_TOOLTIP",            "Valeur de la propri\u00e9t\u00e9 de synth\u00e8se" }, 
	// Summary property names
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_CONNECTION_COUNT",       "Nombre de connexions" }, 
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_OPERATION_COUNT",        "Nombre d'op\u00e9rations" }, 
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_STATEMENT_COUNT",        "Nombre d'instructions" }, 
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_LONGEST_STATEMENT",      "Instruction la plus longue" }, 
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_LONGEST_STATEMENT_TIME", "Dur\u00e9e de l'instruction la plus longue" }, 
	{ "ANALYSIS_TAB_SUMMARY_PROPNAME_BLOCKED_TIME",           "Dur\u00e9e du blocage" }, 
	// The information presented in this tab pertains to the connections
	// opened in the log file.
	{ "ANALYSIS_TAB_CONNECTIONS_CONNECTION_HEADER",           "Connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_CONNECTION_HEADER_TOOLTIP",   "Identificateur de connexion et nom d'utilisateur de cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_CONNECT_TIME_HEADER",         "Heure de connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_CONNECT_TIME_HEADER_TOOLTIP", "Heure d'ouverture de la connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_DISCONNECT_TIME_HEADER",      "Heure de d\u00e9connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_DISCONNECT_TIME_HEADER_TOOLTIP","Heure de fermeture de la connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_OPERATION_COUNT_HEADER",      "Nombre d'op\u00e9rations" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_OPERATION_COUNT_HEADER_TOOLTIP","Nombre d'op\u00e9rations (instructions incluses) ex\u00e9cut\u00e9es sur cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_STATEMENT_COUNT_HEADER",      "Nombre d'instructions" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_STATEMENT_COUNT_HEADER_TOOLTIP","Nombre d'instructions ex\u00e9cut\u00e9es sur cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_HEADER",    "Instruction la plus longue" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_HEADER_TOOLTIP","Instruction la plus longue ex\u00e9cut\u00e9e sur cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_TIME_HEADER","Dur\u00e9e de l'instruction la plus longue" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_LONGEST_STATEMENT_TIME_HEADER_TOOLTIP","Dur\u00e9e de l'instruction la plus longue ex\u00e9cut\u00e9e sur cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_BLOCKED_TIME_HEADER",         "Dur\u00e9e du blocage" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_BLOCKED_TIME_HEADER_TOOLTIP", "Dur\u00e9e totale du blocage de cette connexion" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_BLOCKING_TIME_HEADER",        "Dur\u00e9e de blocage" }, 
	{ "ANALYSIS_TAB_CONNECTIONS_BLOCKING_TIME_HEADER_TOOLTIP","Dur\u00e9e totale du blocage d'autres connexions par cette connexion" }, 
	// Users table is similar to the connections table
	{ "ANALYSIS_TAB_USERS_USER_HEADER",                       "Utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_USER_HEADER_TOOLTIP",               "Nom de l'utilisateur de la base de donn\u00e9es" }, 
	{ "ANALYSIS_TAB_USERS_CONNECTION_COUNT_HEADER",           "Nombre de connexions" }, 
	{ "ANALYSIS_TAB_USERS_CONNECTION_COUNT_HEADER_TOOLTIP",   "Nombre de connexions \u00e9tablies par cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_OPERATION_COUNT_HEADER",            "Nombre d'op\u00e9rations" }, 
	{ "ANALYSIS_TAB_USERS_OPERATION_COUNT_HEADER_TOOLTIP",    "Nombre d'op\u00e9rations (instructions incluses) ex\u00e9cut\u00e9es par cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_STATEMENT_COUNT_HEADER",            "Nombre d'instructions" }, 
	{ "ANALYSIS_TAB_USERS_STATEMENT_COUNT_HEADER_TOOLTIP",    "Nombre d'instructions ex\u00e9cut\u00e9es par cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_LONGEST_STATEMENT_HEADER",          "Instruction la plus longue" }, 
	{ "ANALYSIS_TAB_USERS_LONGEST_STATEMENT_HEADER_TOOLTIP",  "Instruction la plus longue ex\u00e9cut\u00e9e par cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_LONGEST_STATEMENT_TIME_HEADER",     "Dur\u00e9e de l'instruction la plus longue" }, 
	{ "ANALYSIS_TAB_USERS_LONGEST_STATEMENT_TIME_HEADER_TOOLTIP","Dur\u00e9e de l'instruction la plus longue ex\u00e9cut\u00e9e par cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_BLOCKED_TIME_HEADER",               "Dur\u00e9e du blocage" }, 
	{ "ANALYSIS_TAB_USERS_BLOCKED_TIME_HEADER_TOOLTIP",       "Dur\u00e9e totale du blocage des connexions de cet utilisateur" }, 
	{ "ANALYSIS_TAB_USERS_BLOCKING_TIME_HEADER",              "Dur\u00e9e de blocage" }, 
	{ "ANALYSIS_TAB_USERS_BLOCKING_TIME_HEADER_TOOLTIP",      "Dur\u00e9e totale du blocage d'autres connexions par les connexions de cet utilisateur" }, 
	// Context menu on analysis grid
	{ "ANALYSIS_TAB_COPY_MENU_ITEM",                          "Co&pier" }, 
	{ "ANALYSIS_TAB_SELECT_ALL_MENU_ITEM",                    "S\u00e9&lectionner tout" }, 
	{ "ANALYSIS_TAB_SHOW_ON_OPERATIONS_TAB_MENU_ITEM",        "Afficher l'instruction la plus longue dans l'onglet &Op\u00e9rations" }, 
	{ "ANALYSIS_TAB_PROPERTIES_MENU_ITEM",                    "P&ropri\u00e9t\u00e9s de l'instruction la plus longue" }, 

        // Timeline  
        { "TIMELINE_TITLE", "Charge sur le serveur" }, 
        { "TIMELINE_SHOW_RUNNING_HYPERLINK", "Afficher l'ex\u00e9cution en cours" }, 
        { "TIMELINE_RESET_SELECTION_BUTTON", "R\u00e9initialiser la s\u00e9lection" }, 
        { "TIMELINE_COLLECTING_DATA_LABEL", "Collecte des donn\u00e9es" }, 
        { "TIMELINE_TOOLTIP_TIME_LABEL", "Heure : {0,date,medium} {0,time,long}" }, 
        { "TIMELINE_TOOLTIP_CPU_LABEL", "UC : {0,number,integer} %" }, 
        { "TIMELINE_TOOLTIP_DISKIO_LABEL", "E/S disque : {0,number,integer} Mo/s" }, 
        { "TIMELINE_TOOLTIP_NETWORKIO_LABEL", "E/S r\u00e9seau : {0,number,integer} Mo/s" }, 
        { "TIMELINE_TOOLTIP_REQUESTS_LABEL", "Demandes : {0,number,integer}" }, 
        { "TIMELINE_TOOLTIP_ACTIVE_REQ_LABEL", "Demandes actives : {0,number,integer}" },

	// Reduced Server Performance Message Dialog ==========================
	// Title for the dialog describing the time when the server was running slowly
	{ "REDUCED_SERVER_PERFORMANCE_TITLE",                     "Performances du serveur limit\u00e9es" }, 
	{ "REDUCED_SERVER_PERFORMANCE_START_LABEL",               "D\u00e9but :" }, 
	{ "REDUCED_SERVER_PERFORMANCE_END_LABEL",                 "Fin :" }, 
	{ "REDUCED_SERVER_PERFORMANCE_CAUSE_LABEL",               "Raison :" }, 
	
	// Title of the workload Index Consultant
	{ "WORKLOAD_INDEX_CONSULTANT_TITLE",                      "Assistant de param\u00e9trage d'index" }, 
	// Shown while the statements of the workload are gathered
	{ "WORKLOAD_INDEX_CONSULTANT_GATHERING_STATEMENTS",         "Collecte des instructions en cours..." }, 
	{ "WORKLOAD_INDEX_CONSULTANT_CANCEL",                       "Annuler" }, 
	// The workload is empty
	{ "WORKLOAD_INDEX_CONSULTANT_ERR_EMPTY_WORKLOAD",           "La charge de travail ne contient aucune instruction analysable par l'assistant de param\u00e9trage d'index." }, 
	// There was an error while associating the user ID with the user name
	{ "WORKLOAD_INDEX_CONSULTANT_ERR_USER_LOOKUP_FAILED",     "Impossible de consulter les identifiants des utilisateurs de base de donn\u00e9es." },
	
	// The title of the graphical plan frame
	{ "GRAPHICAL_PLAN_FRAME_TITLE",                           "Plan graphique" }, 
	// Graphical plan frame title with the file name.
	{ "GRAPHICAL_PLAN_FRAME_TITLE_WITH_FILENAME",             "{0} - Plan graphique" }, 
	{ "GRAPHICAL_PLAN_FRAME_STATEMENT_HEADING",               "Instruction" }, 
	{ "GRAPHICAL_PLAN_FRAME_PLAN_HEADING",                    "Plan" }, 
	{ "GRAPHICAL_PLAN_FRAME_STATISTICS_LEVEL_LABEL",          "&Niveau des statistiques" }, 
	{ "GRAPHICAL_PLAN_FRAME_OPTIMIZER_ESTIMATES_ONLY",        "Estimations de l'optimiseur uniquement" }, 
	{ "GRAPHICAL_PLAN_FRAME_DETAILED_STATISTICS",             "Statistiques d\u00e9taill\u00e9es" }, 
	{ "GRAPHICAL_PLAN_FRAME_DETAILED_AND_NODE_STATISTICS",    "Statistiques d\u00e9taill\u00e9es et statistiques sur le noeud" }, 
	{ "GRAPHICAL_PLAN_FRAME_CURSOR_TYPE_LABEL",               "&Type de curseur :" }, 
	{ "GRAPHICAL_PLAN_FRAME_ASENSITIVE",                      "A sensibilit\u00e9 ind\u00e9finie" }, 
	{ "GRAPHICAL_PLAN_FRAME_INSENSITIVE",                     "Insensible" }, 
	{ "GRAPHICAL_PLAN_FRAME_KEYSET_DRIVEN",                   "Keyset" }, 
	{ "GRAPHICAL_PLAN_FRAME_SENSITIVE",                       "Sensible" }, 
	{ "GRAPHICAL_PLAN_FRAME_UPDATE_STATUS_LABEL",             "&Etat de la mise \u00e0 jour :" }, 
	{ "GRAPHICAL_PLAN_FRAME_READ_WRITE",                      "Lecture-\u00e9criture" }, 
	{ "GRAPHICAL_PLAN_FRAME_READ_ONLY",                       "Lecture seule" }, 
	{ "GRAPHICAL_PLAN_FRAME_GET_PLAN_BUTTON",                 "Obtenir le &plan" }, 
	{ "GRAPHICAL_PLAN_FRAME_CANCEL_BUTTON",                   "Annuler" }, 
	{ "GRAPHICAL_PLAN_FRAME_OPEN_BUTTON",                     "Ouvrir..." }, 
	{ "GRAPHICAL_PLAN_FRAME_SAVE_AS_BUTTON",                  "Enregistrer sous..." }, 
	{ "GRAPHICAL_PLAN_FRAME_PRINT_BUTTON",                    "Imprimer..." }, 
	{ "GRAPHICAL_PLAN_FRAME_HELP_BUTTON",                     "Aide" }, 
	{ "GRAPHICAL_PLAN_FRAME_CLOSE_BUTTON",                    "Fermer" }, 
	{ "GRAPHICAL_PLAN_FRAME_WORKING",                         "En cours..." }, 
	{ "GRAPHICAL_PLAN_FRAME_NO_PLAN",                         "Il n'existe aucun plan pour l'instruction SQL.\n{0}" }, 
	{ "GRAPHICAL_PLAN_FRAME_CONNECTION_IS_CLOSED",            "La connexion \u00e0 la base de donn\u00e9es a \u00e9t\u00e9 ferm\u00e9e." }, 
	{ "GRAPHICAL_PLAN_FRAME_RETRIEVAL_ERROR",                 "Une erreur s'est produite lors de l'extraction du plan." }, 
	{ "GRAPHICAL_PLAN_COULD_NOT_SAVE_PLAN",                   "Impossible d'enregistrer le plan.\n{0}" }, 
	{ "GRAPHICAL_PLAN_FRAME_PLAN_FILE_DESCRIPTION",           "Plan d'ex\u00e9cution" }, 
	{ "GRAPHICAL_PLAN_FRAME_COULD_NOT_OPEN_FILE",             "Le fichier \"{0}\" ne s'est pas ouvert.\n{1}" }, 
	{ "GRAPHICAL_PLAN_FRAME_NO_CONNECTION",                   "Vous devez vous connecter \u00e0 la base de donn\u00e9es pour obtenir le plan graphique." }, 

	{ "SERVER_LOG_WINDOW_ERROR_TITLE",                        "Journal du serveur" }, 
	{ "ERR_COULD_NOT_CONNECT",                                "Une connexion \u00e0 la base de donn\u00e9es ne s'est pas ouverte." }, 
	{ "ERR_COULD_NOT_CONNECT_NO_JDBC_DRIVER",                 "Un probl\u00e8me est survenu pendant le chargement du pilote de la base de donn\u00e9es." }, 
	{ "ERR_SERVER_IS_NOT_17_OR_LATER",                        "Le profilage n\u00e9cessite un serveur en version 17 ou ult\u00e9rieure.\nLa version actuelle du serveur est : {0}." }, 
	{ "ERR_DATABASE_NEEDS_UPGRADE",                           "Vous vous \u00eates connect\u00e9 \u00e0 une base de donn\u00e9es cr\u00e9\u00e9e avec une version ant\u00e9rieure de SQL Anywhere. Pour la profiler, vous devez la mettre au niveau de la version 17 ou ult\u00e9rieure." }, 
	{ "ERR_COULD_NOT_CHECK_DATABASE_VERSION",                 "Une erreur s'est produite pendant la v\u00e9rification de la version du serveur et de la base de donn\u00e9es.\n{0}\nCode d'erreur={1,number,integer}" }, 
    };

    /**
     * Supplies the whole key and value table to the base class, which declares this method. This
     * class adds nothing else, so all French text for this bundle lives in the static table above.
     */
    @Override
    public Object[][] getContents()
    {
	// Hands back the shared static array itself, not a copy. Every call returns the same rows, so
	// a caller that writes into the array or into one of its rows changes the text seen by every
	// later lookup through this class. Callers should only read from it.
	return _contents;
    }
}
