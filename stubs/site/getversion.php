androidversion:1
