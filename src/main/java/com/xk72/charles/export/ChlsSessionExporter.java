package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes the session with Java serialization, so reading the file back requires compatible Session
 * and Transaction classes.
 */
public class ChlsSessionExporter extends AbstractSessionExporter
{
   /**
    * Returned by getDescription as the name of the format.
    */
   private static final String formatName = "Charles Session File";
   private static final String fileExtension = "chls";

   /**
    * Writes the session as a Charles session file.
    * Writes a serialized Session model object.
    * @param session Session to export.
    * @param out Stream to write the exported session.
    * @throws IOException if error occurs.
    */
   @Override
   public final void exportSession(final Session session, final OutputStream out) throws IOException
   {
      // Closing the ObjectOutputStream also closes out.
      try (final ObjectOutputStream oos = new ObjectOutputStream(out)) {
         // Writes the whole object graph reachable from the session in one call. Any object in it
         // that is not Serializable makes this throw NotSerializableException, leaving partial
         // output in out.
         oos.writeObject(session);
      }
   }
   
   /* (non-Javadoc)
    * @see com.xk72.charles.export.SessionExporter3#export(com.xk72.charles.model.TransactionCollector, java.io.OutputStream)
    */
   @Override
   public final void export(TransactionCollector tc, OutputStream out) throws IOException
   {
      // Transactions are added in collector order and are not sorted, unlike the HAR export.
      Session session = new Session();
      // An empty collector still writes a session, with no transactions.
      for (final Transaction transaction : tc.getTransactions()) {
         // Adds each transaction's clone rather than the collector's own instance.
         session.addTransaction((Transaction) transaction.clone());
      }
      // out is closed when this returns, because exportSession closes it.
      exportSession(session, out);
   }

   /* (non-Javadoc)
    * @see com.xk72.charles.export.SessionExporter#getFileExtension()
    */
   @Override
   public final String getFileExtension() {return fileExtension;}

   /* (non-Javadoc)
    * @see com.xk72.charles.export.SessionExporter#getDescription()
    */
   @Override
   public final String getDescription() {return formatName;}

}
