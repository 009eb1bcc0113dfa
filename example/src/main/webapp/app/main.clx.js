/* the example app "main" */
