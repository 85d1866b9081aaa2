package com.syrerio.xtela.stm.stmp.transaction;

/**
 * Simple class to indicate problems with opening HTTP connections
 * 
 * Used to indicate problems processing a transaction due to an inability
 * to successfully open an HttpURLConnection.
 **/
public class HttpConnectionException extends Exception
{

   private String message;


   /**
    * The message is kept in its own field, so getMessage returns it rather than the one held by
    * Exception.
    */
   public HttpConnectionException(String message)
   {
     this.message = message;
   }


   public String getMessage()
   {
     return message;
   }

}
