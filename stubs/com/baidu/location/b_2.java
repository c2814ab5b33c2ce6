// Stand-in for the Baidu location SDK's location listener (no registry serves that SDK).
package com.baidu.location;

public interface b_2 {
    // a location for the listener
    void a(BDLocation location);
}
