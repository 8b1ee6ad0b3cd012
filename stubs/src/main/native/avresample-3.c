/*
 * Stand-in for FFmpeg's libavresample-3, which RecordBoardView loads by name but Debian no
 * longer ships (FFmpeg dropped it for libswresample). It is an empty library: nothing in the
 * project calls into it, so loading it is all it has to allow. core's build compiles it
 * into core/target/native/libavresample-3.so.
 */
