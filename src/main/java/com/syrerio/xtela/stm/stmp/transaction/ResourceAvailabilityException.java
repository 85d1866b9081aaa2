package com.syrerio.xtela.stm.stmp.transaction;

/**
 * Simple class to indicate problems with opening HTTP connections
 * 
 * Used to indicate problems processing a transaction due to an inability
 * to connect with a server.
 **/
public class ResourceAvailabilityException extends Exception
{

   private String message;


   /**
    * As with HttpConnectionException, the message is kept locally and returned by getMessage.
    */
   public ResourceAvailabilityException(String message)
   {
     this.message = message;
   }


   public String getMessage()
   {
     return message;
   }

}
