# Badge commands (java -jar ab.jar -help badge). hello.wav: 8 kHz 16-bit mono PCM, in the -dir or -wavdir folder.
CALL wait 1
PLAY hello.wav
UNTIL signal EndCall wait 15
GENIE hello.wav
DND wait 1
