package MILE;

/**
 * The frame sequences of animated room objects. Only their lengths decide how far a slot's
 * frame counts before it wraps.
 */
final class RoomAnims {

    /**
     * Per object type, the frames of its own animation, or null for a type that does not
     * animate. Two frames send beds and machines to the idle sequences below.
     */
    static final int[][] frames = {
            null, {0, 1}, null, null, {0, 1}, null, {0, 1}, null, null, null,
            {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
            {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}
    };

    /** Frames of an idle bed and of a bed in use. */
    static final int[] idleBedFrames = {0, 1};
    /**
     * Four frames, so while in use a slot's frame counts 0 to 3 before it wraps, against 0 to 1
     * when idle.
     */
    static final int[] activeBedFrames = {0, 1, 2, 3};

    /** Frames of an idle machine and of a machine in use. */
    static final int[] idleMachineFrames = {0, 1};
    static final int[] activeMachineFrames = {0, 1, 2, 3};
}
