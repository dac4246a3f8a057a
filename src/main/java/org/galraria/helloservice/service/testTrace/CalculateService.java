/*
 * Burns CPU in proportion to repeatTimes: each pass draws three random doubles and stores a*b/c in
 * a field. a is overwritten on every pass, so the work matters and the value does not, and a
 * repeatTimes of zero or less does nothing.
 */
package org.galraria.helloservice.service.testTrace;

import java.util.concurrent.ThreadLocalRandom;

import org.springframework.stereotype.Service;

@Service
public class CalculateService {
    ThreadLocalRandom r=ThreadLocalRandom.current();
    private double a,b,c;

    public void calculate(int repeatTimes){
        for(int i=0;i<repeatTimes;i++){
            a= r.nextDouble();
            b= r.nextDouble();
            c= r.nextDouble();
            a=(a*b)/c;
        }
    }
}
