/*
 * Callback contract for progress and completion of file-info queries, single-file transfers and
 * folder transfers, each passing back the TransferListener of its request. The file callbacks also
 * carry the TransferRequest, while the folder and info callbacks identify their work by path
 * alone.
 */
package transfer;

import java.util.Collection;

import bfile.GetInfosCodec.FileInfo;

public interface FileTransferListener {

    void onFileInfosProgress(String queryPath, TransferListener listener);

    void onFileInfos(String queryPath, TransferListener listener, Collection<FileInfo> fileInfos);

    void onFileTransferComplete(String fullFilePath, TransferRequest request, TransferListener listener, int completionStatus);

    void onFileTransferProgress(String fullFilePath, TransferRequest request, TransferListener listener, int percentDone);

    void onFolderTransferComplete(String localFolderPath, TransferListener listener);

    void onFolderTransferProgress(String localFolderPath, TransferListener listener, int percentDone);
}
