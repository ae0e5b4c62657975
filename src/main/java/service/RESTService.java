package service;

/**
 * Base of the server's roles (collector, database). Each role registers its commands with the
 * server's servlet handler and keeps its state in static members, since the servlets are created
 * by the server.
 */
public abstract class RESTService {
}
