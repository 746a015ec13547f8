package jex.enums;

public enum JexServiceType {
	SVC, BCS,
	/** web service: web.&lt;ID&gt;.* of jex.properties, see jex.web.JexSystemWeb */
	WEB
}
