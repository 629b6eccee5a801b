/*
 * Bound function object that lets request code run the file-list structure check of one
 * ResponseFactory as a one-argument function of a response.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

// Function reference to the file list validity check of ResponseFactory.
public final class FileListValidity extends FunctionReferenceImpl implements Function1 {
   public FileListValidity(Object receiver) {
      // Metadata for the reference: arity 1, the bound receiver, the owner class, the name and the
      // signature.
      super(1, receiver, ResponseFactory.class, "fileListResponseValidity", "fileListResponseValidity([B)Lcn/melmevio/leadeepAI/bluetooth/CommandResponseValidity;", 0);
   }

   @Override
   public Object invoke(Object response) {
      return invoke((byte[]) response);
   }

   public final ResponseValidity invoke(byte[] response) {
      return ResponseFactory.validate((ResponseFactory)this.getBoundReceiver(), response);
   }
}
