/*
 * Gives the image loader one fixed hardware answer: both checks return the same final flag, and
 * the Size argument is ignored. The second constructor derives that flag from the leading bits of
 * an OBU of type 3 or 6, read against its sequence header. Sequence options it does not handle
 * raise NotYetImplementedException. Bits are consumed strictly in header order, so every skip must
 * stay in place for later reads to line up.
 */
package com.renlator.player;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.container.ObuParser;

import coil.size.Size;
import coil.util.HardwareBitmapService;

import java.nio.ByteBuffer;

public final class ImmutableHardwareBitmapService implements HardwareBitmapService {
    public final boolean allowHardware;

    public ImmutableHardwareBitmapService(boolean allowHardware) {
        this.allowHardware = allowHardware;
    }

    @Override
    public boolean allowHardwareMainThread(Size size) {
        return this.allowHardware;
    }

    @Override
    public boolean allowHardwareWorkerThread() {
        return this.allowHardware;
    }

    public ImmutableHardwareBitmapService(ObuParser.SequenceHeader sequenceHeader, ObuParser.Obu obu) throws NotYetImplementedException {
        int type = obu.type;
        Assertions.checkArgument(type == 6 || type == 3);
        ByteBuffer byteBuffer = obu.payload;
        // Copies at most four bytes through a read-only view, so the payload's own position is
        // left unchanged.
        int min = Math.min(4, byteBuffer.remaining());
        byte[] headerBytes = new byte[min];
        byteBuffer.asReadOnlyBuffer().get(headerBytes);
        ParsableBitArray vorbisBitArray = new ParsableBitArray(headerBytes, min);
        if (sequenceHeader.reducedStillPictureHeader) {
            throw new NotYetImplementedException();
        }
        // A set first bit ends the parse at once with false.
        if (vorbisBitArray.readBit()) {
            this.allowHardware = false;
            return;
        }
        int frameType = vorbisBitArray.readBits(2);
        boolean showFrame = vorbisBitArray.readBit();
        if (sequenceHeader.decoderModelInfoPresentFlag) {
            throw new NotYetImplementedException();
        }
        // A frame that is not shown yields true without reading any more bits.
        if (!showFrame) {
            this.allowHardware = true;
            return;
        }
        // Frame types 0 and 3 imply the flag without reading it
        boolean resilientFlag = frameType != 3 && frameType != 0 ? vorbisBitArray.readBit() : true;
        vorbisBitArray.skipBit();
        if (!sequenceHeader.seqForceScreenContentTools) {
            throw new NotYetImplementedException();
        }
        if (vorbisBitArray.readBit()) {
            if (!sequenceHeader.seqForceIntegerMv) {
                throw new NotYetImplementedException();
            }
            vorbisBitArray.skipBit();
        }
        if (sequenceHeader.frameIdNumbersPresentFlag) {
            throw new NotYetImplementedException();
        }
        if (frameType != 3) {
            vorbisBitArray.skipBit();
        }
        vorbisBitArray.skipBits(sequenceHeader.orderHintBits);
        // Only frame type 1 with the resilient flag clear skips these three bits, because type 3
        // always has the flag set.
        if (frameType != 2 && frameType != 0 && !resilientFlag) {
            vorbisBitArray.skipBits(3);
        }
        // Types 0 and 3 count as 255 and so always give true; other types give true only when the
        // next eight bits are not all zero.
        this.allowHardware = (frameType != 3 && frameType != 0 ? vorbisBitArray.readBits(8) : 255) != 0;
    }

    /**
     * A sequence or frame option that this parse does not handle.
     */
    public static final class NotYetImplementedException extends Exception {
    }
}
