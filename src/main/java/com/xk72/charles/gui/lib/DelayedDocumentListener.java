/*
 * Collects document edits into a single pending text slot and hands the text on to subclasses
 * through onDelayedText. Each insert, remove or attribute change snapshots the whole document text
 * into the slot and stamps lastUpdate. Only the first change after a flush starts an
 * UpdateNotifier on the background executor; later changes just overwrite the slot. flushPending
 * takes and clears the slot, then posts the text to the Swing event thread.
 */
package com.xk72.charles.gui.lib;

import com.xk72.util.BackgroundExecutor;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public abstract class DelayedDocumentListener implements DocumentListener 
{
  private static int DEFAULT_DELAY = 300;
  
  final int delay;
  
  private final AtomicReference<String> pending = new AtomicReference<>();
  
  volatile long lastUpdate = 0;

  public DelayedDocumentListener()
  {
    this(DEFAULT_DELAY);
  }

  private DelayedDocumentListener(int delayMs)
  {
    this.delay = DEFAULT_DELAY;
  }

  public abstract void onDelayedText(String text);

  @Override
  public void insertUpdate(DocumentEvent e)  { scheduleUpdate(e.getDocument()); }
  @Override
  public void removeUpdate(DocumentEvent e)  { scheduleUpdate(e.getDocument()); }
  @Override
  public void changedUpdate(DocumentEvent e) { scheduleUpdate(e.getDocument()); }

  private static String getDocumentText(Document doc) 
  {
    try 
    {
      return doc.getText(0, doc.getLength());
    } 
    catch (BadLocationException e) 
    {
      // A read failure yields empty text, so the update is still scheduled.
      return "";
    }
  }

  private void scheduleUpdate(Document doc) 
  {
    String text = getDocumentText(doc);
    // getAndSet returns the slot's previous content, so null means no notifier is outstanding. A
    // burst of ten edits therefore starts one notifier and leaves only the tenth text in the slot.
    String prev = pending.getAndSet(text);
    lastUpdate = System.currentTimeMillis();
    
    // Only the first change since the last flush starts a notifier
    if (prev == null)
    {
      UpdateNotifier notifier = new UpdateNotifier(this);
      BackgroundExecutor.execute(notifier);
    }
  }

  protected final void flushPending()
  {
    // Clearing the slot here is what lets the next edit start a new notifier.
    String text = pending.getAndSet(null);
    if (text != null)
    {
      Runnable task = new TextUpdateRunnable(this, text);
      SwingUtilities.invokeLater(task);
    }
  }
}
