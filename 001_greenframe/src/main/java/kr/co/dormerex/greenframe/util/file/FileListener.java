/*
 * Callback that receives a FileListenerEvent when a watched file changes.
 */
package kr.co.dormerex.greenframe.util.file;

public interface FileListener extends java.util.EventListener {

     public void onFileChanged(FileListenerEvent event);     
}
