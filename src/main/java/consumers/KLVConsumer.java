/*
 * Callback that receives KLVData packets, one per consume call.
 */
package consumers;

import com.ralvaza.pgscmedia.frameaccess.KLVData;

public interface KLVConsumer {
    void consume(KLVData klvData);
}
