# HTTP-mode commands (java -jar ab.jar -help http); run in an endless loop, -httpwait ms apart.
GETBUDDIES
ADDBUDDY u-cat
SEARCH bob
SENDTEXT u-bob hello
DELETEBUDDY u-cat
MANUALBYODCONFIG
SHAREDCONFIG
