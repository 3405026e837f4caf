package unnamed;

/**
 * The account's query carrying a ServiceRequest. Its message is built with the status issue
 * (away texts and xStatus requests); until then it sends nothing.
 */
public final class ServiceQuery extends Query {
  public final IcqAccount account;
  public final ServiceRequest request;

  public ServiceQuery (IcqAccount account, ServiceRequest request) {
    this.account = account;
    this.request = request;
  }

  public final ProtocolPacket toPacket () {
    return null;
  }
}
