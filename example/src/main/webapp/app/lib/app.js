/* the example app's own library */
