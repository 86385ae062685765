package com.xk72.charles.export;

/**
 * writeBody is overridden to do nothing, so this exporter writes no request or response bodies.
 */
public class JsonSummaryExporter extends JsonSessionExporter
{
   private static final String summaryFormatName = "JSON Summary File";

   /**
    * Returns the name of the export format
    */
   @Override
   public final String getDescription() {return summaryFormatName;}

   /**
    * Does not write bodies.
    */
   @Override
   protected final void writeBody(final byte[] body, final String contentType, final boolean request) {}

}
