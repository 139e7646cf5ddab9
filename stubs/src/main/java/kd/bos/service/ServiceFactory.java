package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.UserService;

/** Stand-in for the platform's service factory: the stand-in's services by interface. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IUserService.class, new UserService());
    }

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }
}
