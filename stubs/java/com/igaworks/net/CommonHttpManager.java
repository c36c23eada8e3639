// Stand-in for the maker's common SDK: base class of the module's HTTP managers (nothing of it is used).
package com.igaworks.net;

public class CommonHttpManager {
}
