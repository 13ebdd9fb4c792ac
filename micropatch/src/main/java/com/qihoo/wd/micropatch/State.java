package com.qihoo.wd.micropatch;

enum State {
    // 初始化
    INITIALIZED,
    // 已经销毁
    DESTORYED,
}
