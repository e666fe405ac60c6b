package au.ixterio.vantage.pages

// a site paired with the script for it
class WebStepSite(val site: String, val script: String)
