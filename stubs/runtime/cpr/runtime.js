/*
 * Stand-in for the client runtime that the pages printed by PageGenerator load; the real runtime
 * can't be had here. It defines only the calls the page makes,
 * cpr.core.Platform.INSTANCE.initParameter(params) and lookup(appId).createNewInstance().run(),
 * and run() writes the app id and the parameters it was given into the page.
 */
var cpr = { core: {} };
cpr.core.Platform = {
  INSTANCE: {
    parameters: {},
    initParameter: function (parameters) {
      this.parameters = parameters;
    },
    lookup: function (appId) {
      var parameters = this.parameters;
      return {
        createNewInstance: function () {
          return {
            run: function () {
              var started = document.createElement("pre");
              started.id = "app";
              started.textContent = "app " + appId + " started with parameters " + JSON.stringify(parameters);
              document.body.appendChild(started);
            }
          };
        }
      };
    }
  }
};
