package org.renvivel.util.dal;

import org.apache.log4j.Logger;

/**
 * Default Validator class
 */
public class DefaultTransferRequestValidator implements TransferRequestValidator
{
 static Logger logger = Logger.getLogger(DefaultTransferRequestValidator.class);
 
 /**
  * A request is valid when its file id, file name and size are all set.
  * 
  * @param tr
  * @return true if the request is valid
  */
 public boolean isValid(TransferRequest tr)
 {
     boolean ret = true;
     
     ret = (tr.getFileId() != null) &&
           (tr.getFileName() != null) &&
           (tr.getSize() != null);
     return ret;
 }
}
