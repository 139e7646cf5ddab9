package kd.bos.permission.api;

import java.util.List;

import kd.bos.permission.model.UserParam;

/** Stand-in for the platform's user service. */
public interface IUserService {
    void addOrUpdate(List<UserParam> params);
}
