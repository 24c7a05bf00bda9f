[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:8765/live
Title1=Stub Radio (from list.pls)
Length1=-1
Version=2
