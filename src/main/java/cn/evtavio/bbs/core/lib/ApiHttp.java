package cn.evtavio.bbs.core.lib;

import cn.evtavio.bbs.core.models.UserAgent;

import net.tsz.afinal.FinalHttp;

// An api http client that sends the configured user agent.
public class ApiHttp extends FinalHttp {
	
	private static UserAgent userAgent;

	public static UserAgent getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(UserAgent userAgent) {
		ApiHttp.userAgent = userAgent;
	}
	
	public ApiHttp() {
	    if (userAgent != null) {
	        this.configUserAgent(userAgent.getUserAgentStr());
	    }
	}

}
