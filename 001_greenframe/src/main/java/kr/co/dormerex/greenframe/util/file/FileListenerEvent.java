package kr.co.dormerex.greenframe.util.file;

/**
 * A class that allows receiving of the filename of a file that is newly created/updated/deleted
 */
public class FileListenerEvent   {
     public static final String FILE_EVENT_TYPE_ADD    = "add";
     public static final String FILE_EVENT_TYPE_DELETE = "delete";     
     public static final String FILE_EVENT_TYPE_MODIFY = "modify";

     private String _File;
     /**
      * Every constructor call overwrites this default. FileBaseWatcher passes "Modified", which
      * matches none of the FILE_EVENT_TYPE constants.
      */
     private String _EventType = "modified";
     
     public FileListenerEvent(String aFileName, String eventType) {
          _File = aFileName;
          _EventType = eventType;
     }

     /**
      * Returns the filename of the changed file.
      */
     public String getFile() {
          return _File;
     }
     
     /**
      * Returns the File Event Type
      */
     public String getEventType() {
    	 return _EventType;
     }
}
