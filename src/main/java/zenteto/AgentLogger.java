/*
 * Routes the agent's log messages through java.util.logging, with one shared handler on the
 * "zenteto" logger that formats each record as bracketed fields. The static block builds the
 * formatter, replaces any handlers on "zenteto" with a stdout handler and sets the level to INFO;
 * setLogFile can later swap that handler for a file or stdout. Instances wrap per-class or
 * per-name child loggers whose own level is cleared, so they follow the level that setRootLogLevel
 * or setLogLevel puts on "zenteto". Each level change is also passed by reflection to the object
 * from ExtDataProviders.getJvmdInstrumentationAgentObject.
 */
package zenteto;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrapper around java.util.logging. Every instance writes through the one handler that the static
 * block installs on the "zenteto" logger, so all instances share the same output format and
 * destination.
 */
public class AgentLogger
{

  private Logger               m_Logger       = null;
  private static Logger        s_ad4jLogger   = null;

  /**
   * Agent level codes stored in logLevel. They are not the 0 to 6 inputs of the int level setters,
   * which map onto them out of order: input 2 gives JAMWARN (4).
   */
  public static final int      JAMOFF         = 1;
  public static final int      JAMERROR       = 2;
  public static final int      JAMINFO        = 3;
  public static final int      JAMWARN        = 4;
  public static final int      JAMDEBUG       = 5;
  public static final int      JAMTRACE       = 6;
  public static final int      JAMALL         = 7;

  /**
   * Static, so all instances share it; holds the last code stored by setLogLevel(String,int), or
   * -1 after releaseLogger.
   */
  public static int            logLevel       = JAMINFO;

  private static final SimpleDateFormat DATE_FORMAT;

  private static Formatter      s_ad4jLogFormatter;

  static
  {
    s_ad4jLogger = null;
    logLevel = JAMINFO;
    // Assigned first because the catch branch below, and any record logged during class
    // initialisation, format dates through calcDate.
    DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");

    // Builds one line per record, shaped like "<date> <INFO> <JVMDAgent|tid-12|AsyncClient>
    // <message>", and adds the stack trace on a new line when the record carries a throwable.
    s_ad4jLogFormatter = new Formatter()
    {
      @Override
      public String format(LogRecord logRecord)
      {
        StringBuilder sb = new StringBuilder(256);
        sb.append("<").append(AgentLogger.calcDate(logRecord.getMillis())).append("> ");
        sb.append("<").append(logRecord.getLevel()).append("> ");
        sb.append("<").append("JVMDAgent|");
        sb.append("tid-" + logRecord.getThreadID() + "|");
        // The pattern is a regex, so the dot matches any character. "zenteto.AsyncClient" becomes
        // "AsyncClient".
        sb.append(logRecord.getLoggerName().replaceAll("zenteto.","")).append("> ");
        sb.append("<").append(logRecord.getMessage()).append(">");
        if(logRecord.getThrown() != null)
        {
          // The stack trace is printed into a string so it can sit in the same angle-bracket field
          // layout as the message.
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          logRecord.getThrown().printStackTrace(pw);
          pw.flush();
          sb.append("\n").append("<Exception Message: ").append(sw.toString()).append(">");
          pw.close();
        }
        sb.append("\n");
        return sb.toString();
      }
    };

    try
    {
      s_ad4jLogger = Logger.getLogger("zenteto");
      Handler[] aHandlers = s_ad4jLogger.getHandlers();

      // Existing handlers are removed so each record is written once, through the handler added
      // below.
      if (aHandlers.length > 0)
        for (int i = 0; i < aHandlers.length; i++)
        {
          s_ad4jLogger.removeHandler(aHandlers[i]);
        }

      Handler logHandler = new StdoutConsoleHandler();
      // The handler accepts FINEST and above, so the logger levels alone decide what is printed.
      logHandler.setLevel(Level.FINEST);
      logHandler.setFormatter(s_ad4jLogFormatter);

      // Without this, records would also reach the root logger's handlers and appear twice.
      s_ad4jLogger.setUseParentHandlers(false);
      s_ad4jLogger.addHandler(logHandler);
    }
    catch (Throwable t)
    {
      System.err.println("<JVMDAgent>"+"<"+calcDate(System.currentTimeMillis())+">" + "<ERROR>" + "<zenteto>Cannot initialize logger.");
      t.printStackTrace();
    }
    // Runs even after a failure above, and through setLogLevel also forwards INFO to the
    // instrumentation agent.
    setRootLogLevel(Level.INFO);
  }

  /**
   * ConsoleHandler's constructor passes System.err to setOutputStream; this override writes to
   * System.out instead, whatever stream it is given.
   */
  private static class StdoutConsoleHandler extends ConsoleHandler
  {
    @Override
    protected void setOutputStream(OutputStream out) throws SecurityException
    {
      super.setOutputStream(System.out);
    }
  }

  /**
   * The name "stdout", in any letter case, selects standard output; any other name is used as a
   * FileHandler pattern. Old handlers are closed as well as removed, releasing any file they held.
   * A failure, such as a null name, is reported on standard error, and in every case the level is
   * reset to INFO and the mapping message is logged.
   */
  public static void setLogFile(String jamLogFileName)
  {
    try
    {
      s_ad4jLogger = Logger.getLogger("zenteto");
      Handler[] aHandlers = s_ad4jLogger.getHandlers();

      if (aHandlers.length > 0)
        for (int i = 0; i < aHandlers.length; i++)
        {
          s_ad4jLogger.removeHandler(aHandlers[i]);
          aHandlers[i].close();
        }

      Handler logHandler = null;

      if(jamLogFileName.equalsIgnoreCase("stdout"))
        logHandler = new StdoutConsoleHandler();
      else
        logHandler = new FileHandler(jamLogFileName);

      logHandler.setLevel(Level.FINEST);
      logHandler.setFormatter(s_ad4jLogFormatter);

      s_ad4jLogger.setUseParentHandlers(false);
      s_ad4jLogger.addHandler(logHandler);

    }
    catch (Throwable t)
    {
      System.err.println("<JVMDAgent>"+"<"+calcDate(System.currentTimeMillis())+">" + "<ERROR>" + "<zenteto>Cannot initialize logger.");
      t.printStackTrace();
    }
    setRootLogLevel(Level.INFO);
    s_ad4jLogger.info("Log level mappings:  0=OFF 1=SEVERE/ERROR; 2=WARNING; 3=INFO; 4=FINE/DEBUG; 5=FINER 6=ALL/Trace");
  }

  private AgentLogger()
  {
  }

  private AgentLogger(Class<?> clazz)
  {
    // Logger.getLogger returns the same logger for the same name, so two instances for one class
    // share one logger and its level.
    m_Logger = Logger.getLogger(clazz.getName());
    // A null level makes this logger inherit from its nearest ancestor with a level, normally
    // "zenteto", so setRootLogLevel governs it.
    m_Logger.setLevel(null);
  }

  private AgentLogger(String sLoggerName)
  {
    m_Logger = Logger.getLogger(sLoggerName);
    m_Logger.setLevel(null);
  }

  public static AgentLogger getInstance(Class<?> cls)
  {
    return new AgentLogger(cls);
  }

  public static AgentLogger getInstance(String sName)
  {
    return new AgentLogger(sName);
  }

  public String getName()
  {
    return m_Logger.getName();
  }

  /**
   * Sets the level on "zenteto" by name, so every child logger whose own level is null follows it.
   */
  public static void setRootLogLevel(Level level)
  {
    setLogLevel(s_ad4jLogger.getName(), level);
  }
  
  /*
   *  Levels: 0=OFF 1=SEVERE 2=WARNING 3=INFO 4=FINE 5=FINER 6=ALL
   */
  public static void setRootLogLevel(int level)
  {
    // Out-of-range input is clamped: a negative value becomes 1 (SEVERE), not 0, and anything
    // above 6 becomes 6 (ALL), so -3 gives SEVERE and 9 gives ALL. Unlike setLogLevel(String,int),
    // this leaves logLevel unchanged.
    int jamLogLevel;
    if (level < 0)
      jamLogLevel = 1;
    else if(level>6)
      jamLogLevel = 6;
    else
      jamLogLevel = level;
    
    if (jamLogLevel == 0)
        setRootLogLevel(Level.OFF);
    if (jamLogLevel == 1)
        setRootLogLevel(Level.SEVERE);
    if (jamLogLevel == 2)
        setRootLogLevel(Level.WARNING);
    if (jamLogLevel == 3)
        setRootLogLevel(Level.INFO);
    if (jamLogLevel == 4)
        setRootLogLevel(Level.FINE);
    if (jamLogLevel == 5)
        setRootLogLevel(Level.FINER);
    if(jamLogLevel == 6)
        setRootLogLevel(Level.ALL);
  }

  public static java.util.logging.Level getRootLogLevel()
  {
    if (s_ad4jLogger != null)
      return s_ad4jLogger.getLevel();
    return null;
  }

  /**
   * Changes only the shared static logLevel to -1, for every instance; loggers and the handler
   * keep their levels.
   */
  public void releaseLogger()
  {
    if( logLevel != -1 )
      logLevel = -1;
  }


  /**
   * Sets the level on the named logger, then passes the same Level to the instrumentation agent
   * object, if there is one, by calling its setLogLevel(Level).
   */
  public static void setLogLevel(String loggerName, Level lvl)
  {
    Logger l = Logger.getLogger(loggerName);
    if (l != null)
      l.setLevel(lvl);

    try
    {
      // getDeclaredMethod looks only at methods declared on the object's runtime class, not
      // inherited ones. The Level[] cast to Object[] becomes the whole argument array, so invoke
      // receives the single argument lvl.
      if(ExtDataProviders.getJvmdInstrumentationAgentObject()!=null)
        ExtDataProviders.getJvmdInstrumentationAgentObject().getClass()
                        .getDeclaredMethod("setLogLevel", Level.class)
                        .invoke(ExtDataProviders.getJvmdInstrumentationAgentObject(), (Object[])new Level[]{lvl});
    }
    catch(Throwable err)
    {
      // Any reflection failure, including a missing method, is logged on the named logger rather
      // than thrown.
      l.severe("Exception caught while trying to set log level of the jvmd instrumentation agent"+err.toString());
    }
  }
  
  /**
   * Clamps like setRootLogLevel(int), then sets the matching Level and stores an agent code in
   * logLevel: input 4 sets FINE and stores JAMDEBUG (5), input 2 sets WARNING and stores JAMWARN
   * (4).
   */
  public static void setLogLevel(String loggerName, int level)
  {
    int jamLogLevel;
    if (level<0)
      jamLogLevel = 1;
    else if(level>6)
      jamLogLevel =6;
    else
      jamLogLevel = level;
    
    if (jamLogLevel == 0)
    {
      setLogLevel(loggerName, Level.OFF);
      logLevel = JAMOFF;
    }
    if (jamLogLevel == 1)
    {
      setLogLevel(loggerName, Level.SEVERE);
      logLevel = JAMERROR;
    }
    if (jamLogLevel == 2)
    {
      setLogLevel(loggerName, Level.WARNING);
      logLevel = JAMWARN;
    }
    if (jamLogLevel == 3)
    {
      setLogLevel(loggerName, Level.INFO);
      logLevel = JAMINFO;
    }
    if (jamLogLevel == 4)
    {
      setLogLevel(loggerName, Level.FINE);
      logLevel = JAMDEBUG;
    }
    if (jamLogLevel == 5)
    {
      setLogLevel(loggerName, Level.FINER);
      logLevel = JAMTRACE;
    }
    if(jamLogLevel==6)
    {
      setLogLevel(loggerName, Level.ALL);
      logLevel= JAMALL;
    }
  }

  private static String calcDate(long millisecs)
  {
    Date date = new Date(millisecs);
    return DATE_FORMAT.format(date);
  }

  /**
   * Each logging method hands the record to the child logger, which drops it below its effective
   * level; records that pass reach the "zenteto" handler through the parent chain.
   */
  public void severe(String sMsg)
  {
    m_Logger.log(Level.SEVERE,sMsg);
  }

  public void warning(String sMsg)
  {
    m_Logger.log(Level.WARNING,sMsg);
  }

  public void info(String sMsg)
  {
    m_Logger.log(Level.INFO, sMsg);
  }

  public void fine(String sMsg)
  {
    m_Logger.log(Level.FINE, sMsg);
  }

  public void finer(String sMsg)
  {
    m_Logger.log(Level.FINER, sMsg);
  }

  public void finest(String sMsg)
  {
    m_Logger.log(Level.FINEST, sMsg);
  }

  public void severe(String sMsg,Throwable t)
  {
    m_Logger.log(Level.SEVERE,sMsg,t);
  }

  public void warning(String sMsg,Throwable t)
  {
    m_Logger.log(Level.WARNING, sMsg,t);
  }

  public void info(String sMsg,Throwable t)
  {
    m_Logger.log(Level.INFO, sMsg,t);
  }

  public void fine(String sMsg,Throwable t)
  {
    m_Logger.log(Level.FINE, sMsg,t);
  }

  public void finer(String sMsg,Throwable t)
  {
    m_Logger.log(Level.FINER, sMsg,t);
  }

  public void finest(String sMsg,Throwable t)
  {
    m_Logger.log(Level.FINEST, sMsg,t);
  }

  
  public Boolean isLoggable(Level level)
  {
    return m_Logger.isLoggable(level);
  }

  
  /**
   * Manual test: with exactly two arguments the first names the class whose logger is tried,
   * otherwise AgentLogger's own logger is used. Inputs 0 to 6 are applied in turn with five
   * messages each, so at input 2 (WARNING) only the SEVERE and WARNING lines print, and at input 0
   * none do.
   */
  public static void main(String[] argv)
  {
    AgentLogger logger = null;
    try
    {
      System.out.println("argv length : "+argv.length);
      if( argv.length > 0 )
        System.out.println("argv[0]: "+argv[0]);
      if( 2 == argv.length )
      {
        logger = AgentLogger.getInstance(Class.forName(argv[0]));
      }
      else
      {
        logger = AgentLogger.getInstance(AgentLogger.class);
      }

      for(int i=0;i<7;i++)
      {
        System.out.println("\tIndex: "+i);
        AgentLogger.setLogLevel(logger.getName(),i);

        logger.severe("Logging at SEVERE level");
        logger.warning("Logging at WARN level.");
        logger.info("Logging at INFO level.");
        logger.fine("Logging at FINE level.");
        logger.finer("Logging at FINER level.");
      }
    }
    catch(Throwable t)
    {
      System.err.println("Error running the Ad4jLogger test.");
      t.printStackTrace();
    }

  }
}
