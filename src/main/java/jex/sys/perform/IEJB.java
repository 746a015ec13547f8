package jex.sys.perform;

/**
 * Business interface of the EJB that runs services for Perform_EJB: JSON in, JSON out.
 */
public interface IEJB {

	/**
	 * Both the request and the answer are JSON strings; see JexEJBBean.
	 */
	public String performService(String json) throws Throwable;
}
