package com.norlavex.admin.system.library.interfaces;

import java.util.List;

/**
 * Receives the outcome of a database request; requestType is the job the task was started with
 * and resultArray the rows returned.
 */
public interface DBRequestInterface {

    void onDBRequestTaskCompleted(int requestType, List<?> resultArray);

}
