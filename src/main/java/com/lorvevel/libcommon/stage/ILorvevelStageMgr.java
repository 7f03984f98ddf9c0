/*
 * Only two calls are declared, so a stage needs nothing else from the manager it runs on.
 */
package com.lorvevel.libcommon.stage;

import lorvevel.host.AbstractHost;

/**
 * The manager a CommonStage runs on: the host that its commands are handed to, and the response
 * timer that each command awaiting a reply starts. LorvevelCommonMgr and the MMI stage managers
 * implement it.
 */
public interface ILorvevelStageMgr {

    AbstractHost getHost();

    void startRspTimer();
}
