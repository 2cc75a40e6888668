/*
 * Results of a device operation. isSuccess holds only for SUCCESS, so every other value, ERROR
 * included, reads as failure.
 */
package app.feature;

public enum OperationResult
{
   ACTIVITY_DOWNLOAD_IN_PROGRESS, BUSY, CONNECTION_ERROR, DECODING_ERROR,
   DEVICE_ERROR, OUT_OF_SEQUENCE_ERROR, SUCCESS, SUMMARY_DOWNLOAD_IN_PROGRESS,
   TIMEOUT, UNEXPECTED_ACTIVITY, UNRECOGNIZED_FORMAT, USER_CANCELLED, ERROR;

   public boolean isSuccess()
   {
      return this == SUCCESS;
   }
}
