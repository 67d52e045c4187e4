<html><body>Download the newest version of the app here.</body></html>
