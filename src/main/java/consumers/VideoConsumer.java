/*
 * Callback that receives VideoFrameData frames, one per consume call.
 */
package consumers;

import com.ralvaza.pgscmedia.frameaccess.VideoFrameData;

public interface VideoConsumer {
    void consume(VideoFrameData videoFrameData);
}
