/*
 * Base callback with three abstract handlers: text with an attribute table, a run of chars of a
 * given length, and plain text.
 */
package ru.yandex;

public abstract class TextHandler
{
  public abstract void handleTextWithAttributes(String text, StringPairTable attributes);
  public abstract void handleChars(char[] ch, int length);
  public abstract void handleText(String text);
}
