package org.renvivel.util.misc;

import org.apache.log4j.Logger;

/**
 * This class takes an arbitrary length String and breaks the lines only at whitespace depending on a given line width.
 */
public final class WrappedString
{
  /**
   * The Logger for this class.
   */
  static final Logger logger = Logger.getLogger(WrappedString.class);
  
  /**
   * The name used to identify this class in logging calls.
   */
  private static final String classLogName = "WrappedString";

  /**
   * The default number of columns per line.
   */
  public static final int STANDARD_OUTPUT_LINE_WIDTH = 78;
  
  /**
   * The default tab length.
   */
  public static final int ISO_TAB_LENGTH = 8;

  /**
   * The default "whitespace" characters.
   */
  public static final String WHITESPACE = " \n\r\t\f";
  
  /**
   * The wrapped String itself.
   */
  private final String wrappedString;
  
  /**
   * Creates a newly allocated WrappedString object which is composed of the provided String broken only at whitespace and, if
   * necessary, placed such that each line contains at most 78 columns.  It is assumed that the WHITESPACE characters are one
   * single character.  A tab is counted as 8 columns.
   * <p>
   * <i>Implementation details:</i><br>
   * This method delegates its duties through to {@linkplain #WrappedString(String, String, int, int, String)}.
   * 
   * @param sourceString
   *          the buffer to be wrapped.  It is assumed that each character occupies a single index.
   *          
   * @throws NullPointerException
   *           if the sourceString is null.
   */
  public WrappedString(final String sourceString)
    throws NullPointerException
  {
    final String methodLogName = classLogName + "::WrappedString(String)";
    logger.trace(methodLogName);

    wrappedString = wrapText("", sourceString, STANDARD_OUTPUT_LINE_WIDTH, ISO_TAB_LENGTH, WHITESPACE);
  }
  
  /**
   * Creates a newly allocated WrappedString object which is composed of the provided String broken only at whitespace and, if
   * necessary, placed such that each line does not contain more than 78 columns.  It is assumed that the WHITESPACE characters
   * are one single character.  A tab is counted as 8 columns.
   * <p>
   * <i>Implementation details:</i><br>
   * This method delegates its duties through to {@linkplain #WrappedString(String, String, int, int, String)}.
   * 
   * @param leftMarginString
   *          a String which will be placed at the beginning of each line.  It might be useful to put some whitespace at the
   *          beginning of the line, or some other distinctive character to differentiate the lines.  These characters will be
   *          duplicated at the left each new line; its width is taken into consideration when breaking the lines.  If
   *          <code>NULL</code>, a {@linkplain NullPointerException} will be thrown.
   * @param sourceString
   *          the buffer to be wrapped.  It is assumed that each character occupies a single index.
   *          
   * @throws IllegalArgumentException
   *           if the lineWidth is not long enough to easily encompass the leftMarginString String.
   * @throws NullPointerException
   *           if the either the sourceString or the leftMarginString are <i>null</i>.
   */
  public WrappedString(final String leftMarginString, final String sourceString)
    throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = classLogName + "::WrappedString(String, String)";
    logger.trace(methodLogName);

    wrappedString = wrapText(leftMarginString, sourceString, STANDARD_OUTPUT_LINE_WIDTH, ISO_TAB_LENGTH, WHITESPACE);
  }

  /**
   * Creates a newly allocated WrappedString object which is composed of the provided String broken only at whitespace and, if
   * necessary, placed such that each line does not contain more than lineWidth columns.  Tabs are considered to occupy tabLength
   * columns.
   * 
   * @param leftMarginString
   *          a String which will be placed at the beginning of each line.  It might be useful to put some whitespace at the
   *          beginning of the line, or some other distinctive character to differentiate the lines.  These characters will be
   *          duplicated at the left each new line; its width is taken into consideration when breaking the lines.  If
   *          <code>NULL</code>, a {@linkplain NullPointerException} will be thrown.
   * @param sourceString
   *          the buffer to be wrapped.  It is assumed that each character occupies a single index.
   * @param lineWidth
   *          the maximum number of columns per line; it must be greater than the length of leftMarginString.
   * @param tabLength
   *          the number of columns occupied by a tab; it must not be negative.
   * @param whitespace
   *          the characters at which a line break will be made.
   *          
   * @throws IllegalArgumentException
   *           if the lineWidth is not long enough to easily encompass the leftMarginString String, or tabLength is negative.
   * @throws NullPointerException
   *           if the either the sourceString, leftMarginString or whitespace are <i>null</i>.
   */
  public WrappedString(final String leftMarginString, final String sourceString, final int lineWidth, final int tabLength, 
                       final String whitespace)
    throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = classLogName + "::WrappedString(String, String, int, int, String)";
    logger.trace(methodLogName);

    wrappedString = wrapText(leftMarginString, sourceString, lineWidth, tabLength, whitespace);
  }

  /**
   * Returns a String representation of this wrapped String.
   * 
   * @return a String representation of this wrapped String.
   */
  @Override
  public String toString()
  {
    final String methodLogName = classLogName + "::toString()";
    logger.trace(methodLogName);

    return wrappedString;
  }

  /**
   * Returns the provided String broken only at whitespace and, if necessary, placed such that each line does not contain more than
   * lineWidth columns (tabs are considered to occupy tabLength columns).
   * 
   * @param leftMarginString
   *          a String which will be placed at the beginning of each line.  It might be useful to put some whitespace at the
   *          beginning of the line, or some other distinctive character to differentiate the lines.  These characters will be
   *          duplicated at the left each new line; its width is taken into consideration when breaking the lines.  If
   *          <code>NULL</code>, a {@linkplain NullPointerException} will be thrown.
   * @param sourceString
   *          the buffer to be wrapped.  It is assumed that each character occupies a single index.
   * @param lineWidth
   *          the maximum number of columns per line.
   * @param tabLength
   *          the number of columns occupied by a tab.
   * @param whitespace
   *          the characters at which a line break will be made.
   * 
   * @return a String composed of the input String broken at whitespace.
   * 
   * @throws IllegalArgumentException
   *           if the lineWidth is not long enough to easily encompass the leftMarginString String, or tabLength is negative.
   * @throws NullPointerException
   *           if the either the sourceString, leftMarginString or whitespace are <i>null</i>.
   */
  private static String wrapText(final String leftMarginString, final String sourceString, int lineWidth, final int tabLength, 
                                 final String whitespace)
    throws IllegalArgumentException, NullPointerException
  {
    final String methodLogName = classLogName + "::wrapText()";
    logger.trace(methodLogName);

    if (leftMarginString == null || sourceString == null || whitespace == null)
    {
      final String message = methodLogName + " - leftMarginString ["
                             + leftMarginString + "], sourceString[" + sourceString + "] and whitespace [" + whitespace
                             + "] must not be null.";
      logger.fatal(message);
      throw new NullPointerException(message);  // FATAL
    }
    else if (lineWidth <= leftMarginString.length())
    {
      final String message = methodLogName + " - lineWidth [" + lineWidth
                             + "] must be longer than leftMarginString ["
                             + leftMarginString.length() + "].";
      logger.fatal(message);
      throw new IllegalArgumentException(message);  // FATAL
    }
    else if (tabLength < 0)
    {
      final String message = methodLogName + " - tabLength [" + tabLength + "] must not be negative.";
      logger.fatal(message);
      throw new IllegalArgumentException(message);  // FATAL
    }

    logger.debug(methodLogName + " - wrapping text to width [" + lineWidth + "].");

    // From here on, lineWidth is the room left for text after the margin: a width of 78 with a
    // two-space margin leaves 76.
    lineWidth -= leftMarginString.length();
    
    // The capacity is only an estimate, and the integer division runs before the multiply. For
    // example, 200 characters at 76 columns with a two-space margin reserve 200 + 2 * 3 = 206.
    final int sourceStringLength = sourceString.length();

    // Allocate enough space for every character, reoccuring left margins and line breaks.
    final StringBuilder wrappedText = new StringBuilder(sourceStringLength + sourceStringLength / lineWidth
                                                                             * (leftMarginString.length() + 1));
    // Every line, including the first, begins with the margin, so an empty source yields just the
    // margin.
    wrappedText.append(leftMarginString);

    int lineStart = 0;
    int lineLength = 0;
    int previousBreak = 0;
    boolean forceNewLine = false;

    for (int i = 0; i < sourceStringLength; i++)
    {
      if (whitespace.indexOf(sourceString.charAt(i)) > -1)
      {
        // Remember the latest whitespace as the position at which the line may be broken.
        previousBreak = i;
      }

      // A tab counts tabLength columns and a newline none. Every other character counts one,
      // including space, \r and \f.
      if (sourceString.charAt(i) == '\t')
      {
        lineLength += tabLength;
      }
      else if (sourceString.charAt(i) == '\n')
      {
        // A newline breaks whatever the whitespace set is, and it also becomes the break point, so
        // the text before it is emitted as a line.
        forceNewLine = true;
        previousBreak = i;
      }
      else
      {
        lineLength++;
      }

      // previousBreak equal to lineStart means the line has no usable break yet. A word longer
      // than the line is then left whole, and the line overruns the width. A newline as the first
      // character still breaks and emits an empty line, so blank lines survive.
      if (forceNewLine || (lineLength > lineWidth && previousBreak != lineStart))
      {
        // The whitespace at previousBreak is dropped and replaced by the newline. For example,
        // "aaa bbb" at width 5 reaches 6 columns on the second b. It then emits "aaa" and restarts
        // with "bb" counted as 2.
        wrappedText.append(sourceString.substring(lineStart, previousBreak));
        wrappedText.append('\n');
        wrappedText.append(leftMarginString);

        lineLength = 0;
        // This recounts the columns already taken on the new line by the characters between the
        // break and i. After a newline break this range is empty.
        for (int j = previousBreak + 1; j <= i; j++)
        {
          lineLength += sourceString.charAt(j) == '\t' ? tabLength : 1;
        }
        lineStart = previousBreak + 1;
        // This makes previousBreak equal lineStart again, marking that the new line has no break
        // point yet.
        previousBreak++;
        forceNewLine = false;
      }
    }

    // Whatever follows the last break is appended as is, even if it is wider than the line.
    wrappedText.append(sourceString.substring(lineStart));

    return wrappedText.toString();
  }
}
