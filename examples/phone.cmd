# Phone commands: CALL, DND and PLAY (the WAV is streamed to the VCG).
CALL wait 1
PLAY hello.wav wait 2
DND wait 1
