package com.norlavex.admin.system.library.interfaces;

import java.util.List;

/**
 * Receives the outcome of a database request; answer is a status code and resultArray the rows
 * returned.
 */
public interface DBRequestInterface {

    void onDBRequestTaskCompleted(int answer, List<?> resultArray);

}
